/**
 * Holds the game's display text as public static fields: single strings plus arrays whose entries
 * carry meaning only through their position. Some arrays are built from others when the class
 * initializes: smsResultMessages reads shopItemPrices, questDialogue and questScript read
 * questNames, and guidePages reads statNames and statusEffectNames. Those source arrays must stay
 * declared above their users and keep their order. Lines are joined with newlineToken rather than
 * real newline characters, and markers such as %k0%, %p% and %c1% are left in the text for other
 * code to act on.
 */
public final class GameText
{

	/**
	 * Stands in the strings below where a real newline character would go. It and every field
	 * built only from literals and it are compile-time constants, so javac copies their values
	 * into the classes that use them, and changing any of them means recompiling those classes
	 * too.
	 */
	public static final String newlineToken = "%n%";
	
	/**
	 * Nine lines joined by newlineToken, one of them empty because the token is doubled after the
	 * version line. The last line has no trailing token.
	 */
	public static final String aboutText = "真大圣幻魔录" + newlineToken
	+ "星途" + newlineToken
	+ "版本 1.0" + newlineToken
	+ newlineToken
	+ "蓝鲸互动" + newlineToken
	+ "邮箱：" + newlineToken
	+ "contact@bluewhale.example" + newlineToken
	+ "电话：" + newlineToken
	+ "010-55550100";
	
	/**
	 * One control per line, and the last line has no trailing newlineToken, so the text never ends
	 * on a blank line.
	 */
	public static final String controlsHelp =
	  "操作" + newlineToken
	+ "左功能键-菜单" + newlineToken
	+ "右功能键-取消" + newlineToken
	+ "方向键-移动" + newlineToken
	+ "5键-攻击/选择" + newlineToken
	+ "1/3/7/9键-使用道具" + newlineToken
	+ "2/4/6/8键-移动";
	
	public static final String exitWapPrompt = "是否关闭游戏软件进入更多游戏的Wap网站？";
	/**
	 * A constant expression: the two literals join into one string with no break between them.
	 */
	public static final String freeDownloadTip =
		"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，"
	+ "具体资费游戏中会提示确认！"; 
	/**
	 * Holds two entries, as does promoTexts, whose second entry spans two lines through
	 * newlineToken.
	 */
	public static final String[] gameTitles =
	{
		"铠甲勇士",
		"周杰伦魔杰座"
	};
	public static final String[] promoTexts =
	{
		"敢挑战黑暗世界吗？下载铠甲惊喜连连！",
		"周董专辑原味重现，电舞音乐快感冲击" + newlineToken
		+ "免费下载（不含通信费）"
	};
	public static final String sendingLabel = "发送中：";
	public static final String superShopLabel =  "超值商场";
	public static final String featureUnlocked = "这项功能已经开通";
	public static final String zeroKeyShop = "0键商场";
	public static final String soldMark = "『已售』";
	/**
	 * The second line begins after newlineToken and ends with a comma, leaving the sentence open.
	 */
	public static final String notEnoughCoins = "您的金币不够。" + newlineToken + "您可立刻获得3万金币，";
	/**
	 * Starts with newlineToken, so appending it to other text puts it on a line of its own.
	 */
	public static final String servicePhone = newlineToken + "客服电话 010-55550100";
	/**
	 * Index-parallel with shopItemDescriptions and shopItemPrices. All three hold nine entries,
	 * and the same index names, describes and prices one offer, so an insert or reorder in one
	 * array needs the same change in the other two.
	 */
	public static final String[] shopItemNames =
	{
		"原地复活",
		"购买金币",
		"超值大礼包",
		"超神器轮盘",
		"开启存储点",
		"破除等级上限",
		"激活完整版",
		"破除装备限制",
		"获得四倍经验"
	};
	
	
	/**
	 * The prices quoted in this text are typed in by hand. They match shopItemPrices (15000 for
	 * index 0, 20000 for index 2, 30000 for the rest) but do not follow it if a price changes.
	 */
	public static final String[] shopItemDescriptions =
	{
		"真的勇士无畏于任何死亡的威胁，立刻原地满血复活，继续斩妖伏魔的神圣事业！原地复活需要15000金币。",
		"人在江湖飘，金钱少不了。囊中若是羞涩，便是英雄胆子也少了三分。立刻获得3万金币，",
		"超值物品捆绑大礼包：" + newlineToken
		+ "无敌药水×1，特级恢复药×5，高级恢复药×10，净化药水×20。如此超值礼包只需2万金币！",
		"转动命运的轮盘，从件件杀神款款灭魔的天帝武库中随机获得一件游戏中绝对无法获得的超神器！考验人品的时候到了，下手吧！抽取一次只需3万金币！",
		"最危险的战场，最复杂的环境，您需要步步为营，稳扎稳打。仅需3万金币就能立刻开通所有游戏存储点！",
		"只需3万金币就能立刻破除当前等级上限，享受自由职业发展之路！高等级的空气都要甜一些……",
		"恶灵涂炭人间，英雄转世重生，救苍生于水火，演悲情之绝恋……幕幕九转断肠，战战震慑人心。只需3万金币就能立刻激活完整游戏，开启荡气回肠的真大圣幻魔录所有剧情！",
		"空得极品宝物却无法穿上身？只需3万金币就能立刻破除装备要求限制，任他再强大的道具装备均随意玩弄于心。",
		"升级太慢，怪物太狠？只需3万金币就能立刻升级4倍杀敌经验，等级平步飞升，看见BOSS再不会腿肚子打颤小肚子抽筋！"
	};
	/**
	 * Index 1, the coin purchase, is priced 0. Entry 0 is also read by smsResultMessages during
	 * class initialization, so this array must stay declared above it.
	 */
	public static final int[] shopItemPrices = 
	{
		15000, 0, 20000, 30000, 30000, 30000, 30000, 30000, 30000 
	};
	
	
	/**
	 * Five results of sending a purchase message. %k0%, %k1% and %k2% are placeholders that this
	 * class never fills; in entry 3 they stand for the coins spent, the item bought and the coins
	 * left over. Entry 4 is computed when the class initializes: with shopItemPrices[0] at 15000,
	 * it reads 15000 spent and 30000 - 15000 = 15000 stored. The 30000 total is a literal repeated
	 * in entries 2 to 4. Java allows the comma after the last entry.
	 */
	public static final String[] smsResultMessages = 
	{
		"短信发送失败！" + newlineToken
		+ "请检查网络，谢谢您的支持！",
		
		"您成功购买了『%k0%』！",
		
		"短信发送完毕！" + newlineToken
		+ "您获得了30000金币！" + newlineToken
		+ "请及时保存以免造成购买内容丢失！",
		
		"短信发送完毕！" + newlineToken
		+ "您获得了30000金币，其中"
		+ "%k0%金币购买了『%k1%』"
		+ "，剩余的"
		+ "%k2%金币存入您的包裹。" + newlineToken
		+ "请及时保存以免造成购买内容丢失！",
		
		"短信发送完毕！" + newlineToken
		+ "您获得了30000金币，其中"
		+ shopItemPrices[0] + "金币用于"
		+ "支付了复活所需的费用"
		+ "，剩余的"
		+ (30000 - shopItemPrices[0])
			+ "金币存入您的包裹。" + newlineToken
		+ "请及时保存以免造成购买内容丢失！",
	};
	public static final String soundLabel = "声音";
	
	/**
	 * Thirty-five labels with no per-entry names. Appending at the end is the one change that
	 * keeps every existing index pointing at the same text.
	 */
	public static final String[] uiLabels =
	{
		"音量",
		"退出",
		"名称",
		"数量",
		"价格",
		"总共需要",
		"没有道具",
		"请选择一种奖励的道具",
		"剩余时间:",
		"道具说明",
		"任务名称",
		"金钱奖励",
		"经验",
		"任务奖励",
		"<任选一>",
		"没有接受的任务",
		"接受任务吗?",
		"完成任务奖励",
		"提交任务？",
		"买",
		"卖",
		"条件",
		"冷静",
		"狂热",
		"中性",
		"未满足条件",
		"读取",
		"读取记录",
		"道具数量无法再增加",
		"只有男主角才能推动箱子",
		"转变为",
		"放弃",
		"状态",
		"正常",
		"- 空 -"
	};
	public static final String[] mainMenuItems =
	{
		"继续游戏",
		"新游戏",
		"操作说明",
		"音量设置",
		"关于我们",
		"更多游戏",
		"精品推荐",
		"退出游戏"
	};
	public static final String[] statusTabs =
	{
		"状态",
		"装备",
		"任务",
		"道具",
		"攻略",
		"系统"
	};
	public static final String[] itemActions =
	{
		"使用",
		"装备",
		"返回",
		"卸下",
		"简介"
	};
	/**
	 * The first four entries are actions. Entries 4 to 6 are the confirmation questions for save,
	 * load and delete, in that order.
	 */
	public static final String[] saveLoadOptions =
	{
		"保存",
		"读取",
		"删除",
		"返回",
		"是否要保存？",
		"是否要读取？",
		"是否要删除？"
	};
	/**
	 * Same text as quitGameQuestion and quitGameConfirm, but each is a separate field, so changing
	 * one leaves the other two as they are.
	 */
	public static final String quitPrompt = "退出游戏？";
	public static final String bgmLabel  = "背景音乐";
	public static final String volumeLabel = "音量";
	public static final String soundOnPrompt = "是否打开声音？";
	public static final String loadingText = "正在载入";
	public static final String quitGameQuestion = "退出游戏？";
	public static final String unsavedPrompt = "不用保存吗？";
	public static final String yesText = "是";
	public static final String noText = "否";
	public static final String onText = "开";
	public static final String offText = "关";
	public static final String thanksText = "感谢使用蓝鲸互动";
	public static final String pauseText = "暂停";
	public static final String noRecordText = "没有记录";
	public static final String recordText = "记录";
	public static final String newRecordText = "- 新记录 -";
	public static final String countUnit = "个";
	public static final String completeText = "完";
	public static final String andText = "和";
	public static final String amountText = "金额";
	
	/**
	 * Narration followed by the load question on its own line.
	 */
	public static final String gameOverPrompt =
		"之后再也没人见过至尊宝，齐天大圣果然如至尊宝所说，只是个传说而已。"
	+ "世界陷入危机……" + newlineToken
	+ "是否要读取进度？";
	public static final String dialogueText = "对话";
	public static final String cancelText = "取消";
	public static final String taskRewardLabel = "任务奖励";
	public static final String completedTag = "『完成』";
	public static final String needLabel = "需要:";
	public static final String currentVolumeLabel = "当前音量: ";
	public static final String quitGameText = "退出游戏";
	public static final String quitGameConfirm = "退出游戏？";
	public static final String currentSettingsLabel = "当前设定: ";
	public static final String priceLabel = "价钱";
	public static final String notEnoughMoney = "没有足够的金钱";
	public static final String moneyLabel = "金钱";
	public static final String pageLabel = "页码";
	public static final String timeLeftLabel = "剩余时间：";
	public static final String levelUpText = "等级提升";
	
    public static final String dodgeText = "闪避";
	public static final String resistText = "抵抗";
	
	public static final String[] itemNames =
	{
		"恢复药",
		"治愈药",
		"净化药",
		"清洁药",
		"加速药",
		"力量药",
		"防御药",
		"抗性药",
		"无敌药",
		"毒气弹",
		"冰冻弹",
		"火焰弹",
		"迷雾弹",
		"回城符",
        "剑",
		"匕首",
		"甲",
		"服",
		"火把",
		"绳索",
		"娜娜的项链",
		"果汁酒的原料",
		"果汁酒",
		"木柴堆",
		"光之项链"
	};
	/**
	 * Forty-nine entries, with the same text at index 4 and index 38; the two are distinct slots.
	 * The comma after the last entry is legal.
	 */
	public static final String[] itemNamePrefixes =
	{
		"『地』",
		"『水』",
		"『火』",
		"『风』",
		"民兵",
		"铜",
		"青铜",
		"铁",
		"钢",
		"银",
		"黄金",
		"秘银",
		"瑟银",
		"奥金",
		"蟾蜍",
		"赤蝎",
		"毒蛇",
		"寒冷",
		"冰霜",
		"冻结",
		"蜘蛛",
		"蜈蚣",
		"美杜沙",
		"不安",
		"错乱",
		"混沌",
		"野猪",
		"石龟",
		"巨象",
		"妖狐",
		"孤狼",
		"灵猴",
		"蛮牛",
		"巨猿",
		"猛虎",
		"秃鹫",
		"猎鹰",
		"青龙",
		"民兵",
		"皮质",
		"棉质",
		"夜行",
		"刺客",
		"丝质",
		"元素",
		"魔导",
		"幻影",
		"古代",
		"神圣的",
	};
	
	public static final String[] effectDescriptions =
	{
		/*  0 */ "恢复%k0%点HP。",
		/*  1 */ "完全恢复HP。",
		/*  2 */ "每2秒恢复%k0%点HP，持续10秒。",
		/*  3 */ "立即移除%k0%个不良状态。",
		/*  4 */ "立即移除所有不良状态。",
		/*  5 */ "每2秒移除1个不良状态，持续%k0%秒。",
		/*  6 */ "移动速度增加30%，持续%k0%秒。",
		/*  7 */ "攻击力增加50%，持续%k0%秒。",
		/*  8 */ "受到的伤害降低50%，持续%k0%秒。",
		/*  9 */ "使小型魔法的发动不需要咏唱，并且使范围魔法的伤害增加50%，持续%k0%秒。",
		/* 10 */ "不会被添加负面效果，持续%k0%秒。",
		/* 11 */ "不会受到法术伤害，持续%k0%秒。",
		/* 12 */ "不会受到物理伤害，持续%k0%秒。",
		/* 13 */ "不会受到任何伤害，消除身上所有负面效果，持续%k0%秒",
		/* 14 */ "中毒效果，使目标每2秒损失8%HP",
		/* 15 */ "冰冻效果，使目标减速50%",
		/* 16 */ "眩晕效果，使目标无法行动",
		/* 17 */ "混乱效果，使目标失去控制",
		/* 18 */ "投掷物，命中对方或者遇到障碍物时，对半径%k0%范围内的目标造成%k1%，"
		+ "效果持续%k2%秒。",
		/* 19 */ "1秒施法设置在原地，对方触碰时，对半径%k0%范围内的目标造成%k1%，"
		+ "效果持续%k2%秒。",
		/* 20 */ "可以回到最近到过的城市",
		/* 21 */ "人物等级：",
		/* 22 */ "攻击力",
		/* 23 */ "防御力",
		/* 24 */ "必杀率",
		/* 25 */ "闪避率",
		/* 26 */ "移动力",
		/* 27 */ "攻击属性：",
		/* 28 */ "防御属性：",
		/* 29 */ "装备：命中目标后有一定几率造成%k0%，持续%k1%秒",
		/* 30 */ "熊熊燃烧的火把，能点燃拦路的荆棘",
		/* 31 */ "粗大的麻绳结成的提子，攀爬的必要工具",
		/* 32 */ "娜娜最喜欢的项链，但是不幸遗失在森林深处的洞穴里",
        /* 33 */ "果汁酒的原料",
		/* 34 */ "由莫菲亲手酿造，世界上最美味的酒",
		/* 35 */ "可以用来修建房屋的材料",
		/* 36 */ "可以使任何消耗品都能无限使用的神器！",
		/* 37 */ "冷却时间%k0%秒。"
	};
	/**
	 * Fourteen names. guidePages reads indexes 0 to 3 when it is built, so those four must keep
	 * their order.
	 */
	public static final String[] statusEffectNames =
	{
		/* 0 */ "中毒",
		/* 1 */ "冰冻",
		/* 2 */ "眩晕",
		/* 3 */ "混乱",
		/* 4 */ "恢复",
		/* 5 */ "清洁",
		/* 6 */ "狂暴",
		/* 7 */ "铁壁",
		/* 8 */ "急速",
		/* 9 */ "智慧",
		/* 10 */ "抗性",
		/* 11 */ "物免",
		/* 12 */ "魔免",
		/* 13 */ "无敌"
	};
	/**
	 * The only field here that is neither final nor initialized. It stays null until other code
	 * assigns it, and any code can replace it.
	 */
	public static String[] dialogueLines;
	/**
	 * Entries 17 and 18 carry a space on both sides, unlike the rest.
	 */
	public static final String[] attributeWords =
	{
		/*  0 */ "地",
		/*  1 */ "水",
		/*  2 */ "火",
		/*  3 */ "风",
		/*  4 */ "低级",
		/*  5 */ "中级",
		/*  6 */ "高级",
		/*  7 */ "少量",
		/*  8 */ "一定",
		/*  9 */ "大量",
		/* 10 */ "需求：",
		/* 11 */ "冷静性格",
		/* 12 */ "狂热性格",
		/* 13 */ "等级",
		/* 14 */ "及以下",
		/* 15 */ "及以上",
		/* 16 */ "中性性格",
		/* 17 */ " 并且 ",
		/* 18 */ " 或者 ",
		/* 19 */ "光",
		
		/* 20 */ "特级"
	};
	/**
	 * Entry 12 opens a 『 quote that entries 5, 10 and 11 close, so a quest line joins entry 12, a
	 * quest name and one of those three.
	 */
	public static final String[] statusMessages =
	{
		/* 0 */ "获得",
		/* 1 */ "已经有同类效果作用中",
		/* 2*/ "购买",
		/* 3 */ "现在不能使用",
		/* 4 */ "未装备任何武器不能攻击",
		/* 5 */ "』完成",
		/* 6 */ "技能正在冷却中",
		/* 7 */ "状态从你身上消失了",
		/* 8 */ "状态被清除了",
		/* 9 */ "你获得了状态：",
		/* 10 */ "』失败",
		/* 11 */ "』接受",
		/* 12 */ "任务『",
		/* 13 */ "不能同时设置超过5个陷阱"
	};
	public static final String[] locationNames =
	{
		"雪山",
		"雪山脚下",
		"唐都",
		"树林",
		"水帘村",
		"右下角树林"
	};
	/**
	 * Slot 0 is an empty string, so the entry tagged Help-1 is index 1 and Help-8 is index 8. In
	 * Help-1 and Help-2 a %p% marker divides the text into two parts.
	 */
	public static final String[] helpPages =
	{
		"",
		// Help-1
		"■操作说明■" + newlineToken
		+ newlineToken
		+ "◆移动" + newlineToken
		+ "  方向键/2468键" + newlineToken
		+ "◆对话" + newlineToken
		+ "　5键" + "%p%"
		+ "■" + newlineToken
		+ "黄色的标记是游戏重要的线索。"
		+ "如果不清楚下一步应该去哪里，可以寻找这个标记。",
		// Help-2
		"■战斗的操作■" + newlineToken
		+ newlineToken
		+ "◆武器攻击" + newlineToken
		+ "  5键/中心键" + newlineToken
		+ "◆道具使用" + newlineToken
		+ "  1379键" + "%p%"
		+ "■快捷键设置■" + newlineToken
		+ newlineToken
		+ "菜单的装备接口中的后4项分别对应1379键，"
		+ "可以预先装备使用类道具，通过快捷键使用。",
		// Help-3
		"■角色的切换■" + newlineToken
		+ "按*键可以轮流控制至尊宝和娜娜，"
		+ "一些石块需要至尊宝才可以推动。",
		// Help-4
		"■卫兵的回避■" + newlineToken
		+ "从卫兵面对的路口经过"
		+ "会被发现，但是士兵看不到背后的情况。" + newlineToken
		+ "按*键可以轮流控制至尊宝和吉尔，"
		+ "当控制吉尔时，按5键能发动特技令角色消失"
		+ "并且出现在前方一定距离外。",
		// Help-5
		"■任务的标志■" + newlineToken
		+ "头上有感叹号的人物代表可以从他那边接受到新的任务；"
		+ "头上有问号的人物代表有已经完成了的任务"
		+ "可以交给他。",
		// Help-6
		"■雕像的功能■" + newlineToken
		+ "和齐天大圣的雕像对话可以保存当前到游戏进度以及恢复全部体力。",
		// Help-7
		"■机关的开启■" +  newlineToken
		+ "部分开关需要压上重物才会开启对应的铁门，"
		+ "当重物被移开后，铁门将重新关闭。"
		+ "可以启动开关的重物包括石块或者人。",
		// Help-8
		"■战斗的要点■" + newlineToken
		+ "当怪物处于金色状态时，攻击会增加他的生命值。"
		+ "当怪物生命值降低到最大值的3/4，1/2和1/4时，"
		+ "分别会召唤1个分身，分身只有少量的生命值，"
		+ "并且任何攻击都可以对其造成伤害。"
	};
	/**
	 * A %p% marker divides the text after the first paragraph, and newlineToken then begins a new
	 * line.
	 */
	public static final String legendStory =
		"传说在上古之日，天地一片混沌。"
		+ "善与恶掺杂在一起，直至一位旷世英雄的诞生，他将混沌划成神，魔，凡三界，神者喜善居于仙界，魔者好战居于魔界，凡者乐勤居与天地凡尘间。"
		+ "%p%" + "他的名字叫齐天大圣。"
		+ newlineToken
		+ "然而魔族之混沌与神族之秩序的强烈反差，令两者间的矛盾日愈加俱，最终战火再起，在之后长达数百年间，战事不断祸及天下，造成位于两界之间的凡间生灵涂炭。";
	/**
	 * Three paragraphs separated by newlineToken.
	 */
	public static final String endingStory =
		"失去了领袖的魔军最终在统帅领导的人类抵抗军面前溃不成军，人类重新夺回了自己的家园，开始了艰辛的重建之路。齐天大圣与魔族之王决战的故事被大家广为流传。"
		+ newlineToken
		+ "关于那位齐天大圣的传人，决战过后便杳无音讯。相关的传闻很多，有人说他在决战中与魔族之王同归于尽，也有人说他为情所困四处流浪。但是无论传言是真是假，大家都相信，当人类遇到困境的时候，他一定会再次出现在大家面前。"
		+ newlineToken
		+ "如今，魔族之王已被消灭，魔军的势力受到了极大的冲击，齐天大圣的力量也随着那场决战被散播与世间无法聚集。无论如何这一结果对于天界而言都是极大的利好。马斯特出色的完成了他的使命回到天界，受到了天界的嘉奖。";

	/**
	 * Order matters here. questDialogue and questScript copy entries 0 to 3, 11 and 19 to 22 by
	 * index when the class initializes. The first 24 names also line up, index for index, with the
	 * 24 entries of questDialogue. Both arrays are declared below this one, which Java requires
	 * for these reads by simple name.
	 */
	public static final String[] questNames =
	{
		"狩猎山猫",
		"狩猎藤蔓",
		"山猫王",
		"丢失的项链",
		"狩猎壁虎",
		"邮递员A",
		"邮递员B",
		"外遇丈夫",
		"两厢情愿",
		"三角恋情",
		"红杏出墙",
		"意外收获",
		"盛情相约",
		"拒绝来往",
		"一场误会",
		"真相大白",
		"化解恩怨",
		"深表歉意",
		"感激之情",
		"搬运工A",
		"搬运工B",
 		"搬运工C",
		"果汁酒的材料",
		"修缮完毕",
		"存储进度",
		"购买",
		"出售",
		"返回",
		"恢复体力"
	};
	/**
	 * Ends with newlineToken, so whatever follows starts on a new line.
	 */
	public static final String taskDescriptionPrefix = "任务描述：" + newlineToken;
	/**
	 * Begins and ends with newlineToken, which puts the heading on a line of its own between the
	 * text before and after it.
	 */
	public static final String taskProgressPrefix = newlineToken + "任务进展：" + newlineToken;
	/**
	 * Built like taskProgressPrefix, with a break on both sides of the heading.
	 */
	public static final String taskRewardPrefix = newlineToken + "任务奖励：" + newlineToken;
	/**
	 * Entry 12 quotes questNames[11] inside its warning. The %c1% and %c% markers wrap the
	 * parenthesised note in entries 11 and 12.
	 */
	public static final String[] questDialogue =
	{
		"水帘村南门的卫兵希望你去东南边的森林里狩猎10只山猫。",
		"水帘村南门的卫兵希望你去东南边的森林里狩猎10只藤蔓怪。",
		"南门的卫兵希望你能去杀死东南边的森林里的山猫王。",
		"娜娜在森林深处的洞穴遇到危险时不慎遗失了项链，"
		+ "可能被洞穴里的怪物拣走了，希望你能帮她找回。",
		"水帘村南门的卫兵希望你去东南边森林深处的洞穴里狩猎10只壁虎。",
		"将水帘村的信件送到唐都的邮差手里。",
		"将唐都的信件送到水帘村的邮差手里。",
		"玛莉疑他的丈夫皮特曼有了外遇，一直迟迟不归，希望你能帮她调查丈夫的行踪。",
		"丽贝卡表示她和皮特曼是两厢情愿，要你转告玛莉说她不配和皮特曼在一起。",
		"玛莉气愤地要你转告皮特曼，让他永远也别再回来。",
		"皮特曼平静的说，玛莉偷偷在外面鬼混以为别人都不知道，让他别回来只是方便她自己。",
		"你正要安慰玛莉，只见她愤怒的把家里原属于皮特曼的东西全部扔了出来，其中居然有一把4级火属性猛毒大剑！" + "%c1%"
		+ "（完成该任务后，无法再完成系列任务中的其它任务）" + "%c%",
		"冈特要你转告玛莉，要她晚上去他家。" + "%c1%"
		+ "（完成该任务后，任务『" + questNames[11] + "』将无法再完成）" + "%c%",
		"玛莉哭着说，男人都不是好东西，要你告诉冈特以后离她远点。",
		"你把玛莉的原话告诉了冈特，冈特愤怒的说为了她自己老婆都不要了……（省略大段的粗话）……你觉得原来是这男人的一厢情愿造成了别人家庭不好，决定把这件事告诉皮特曼。",
		"皮特曼听了若有所思，身边的丽贝卡大声咒骂了起来。原来冈特是她的丈夫，自从认识了玛莉以后对她就像变了个人一样，只能经常找好友皮特曼诉苦，两人都为此而烦恼。原来事情全是由冈特而起，你打算好好教训他一顿。",
		"你狠狠的教训了冈特，现在，该是解决皮特曼和玛莉之间矛盾的时候了，你打算再找皮特曼谈谈。",
		"皮特曼说他已经知道了事情的真相，误会了玛莉，自己马上就回去，希望能得到原谅。",
		"玛莉感谢你为他们化解了矛盾。",
		"马利奥要你在60秒内带回1堆木柴。木柴在城市西北角可以找到。",
		"马利奥要你在50秒内带回1堆木柴。木柴在城市西北角可以找到。",
		"马利奥要你在30秒内带回1堆木柴。木柴在城市西北角可以找到。",
		"交给唐都的莫菲1瓶果汁酒的原料，这种原料可以从唐都与水帘村之间的山猫身上获得。",
		"嘿嘿，真是不好意思，房子已经修好了，不需要木柴了。这是给你的奖励，收下吧。"
	};
	
	/**
	 * Thirteen stats. guidePages reads indexes 2 to 12 during class initialization, so renaming an
	 * entry changes the guide text, and reordering changes which stat each guide line names.
	 */
	public static final String[] statNames =
	{
		"等级",
		"经验",
		"生命",
		"力量",
		"攻击",
		"体力",
		"防御",
		"敏捷",
		"必杀",
		"速度",
		"闪避",
		"性格",
		"附加状态"
	};
	public static final String[] guideTabs =
	{
		"攻略指南",
		"能力解析",
		"性格成长"
	};
	/**
	 * Two pages built by concatenation when the class initializes. The first line, for instance,
	 * becomes "◆力量：影响角色的攻击。" from statNames[3] and statNames[4]. Because the pieces are array
	 * elements rather than constants, neither page is a compile-time constant.
	 */
	public static final String[] guidePages =
	{
		"◆" + statNames[3] + "：影响角色的" + statNames[4] + "。" + newlineToken
		+ "◆" + statNames[5] + "：影响角色的" + statNames[6] + "。" + newlineToken
		+ "◆" + statNames[7] + "：影响角色的" + statNames[8] + "。" + newlineToken
		+ "◆" + statNames[9] + "：影响角色的" + statNames[10] + "。" + newlineToken
		+ "◆" + statNames[4] + "：数值越高，对敌人造成的伤害越大。" + newlineToken
		+ "◆" + statNames[6] + "：数值越高，被敌人攻击后受到的伤害越小，但是对魔法无效。" + newlineToken
		+ "◆" + statNames[8] + "：数值越高，出现致命一击的几率越大。" + newlineToken
		+ "◆" + statNames[10] + "：数值越高，越不容易被敌人击中，但是对魔法无效。" + newlineToken
		+ newlineToken
		+ "◆" + statNames[11] + "：越偏向冷静，" + statNames[2] + "、" + statNames[3] + "、" + statNames[5] + "、" + statNames[7]
		+ "越低，" + statNames[9] + "越高，擅长远距离的魔法。"
		+ "越偏向狂热，" + statNames[2] + "、" + statNames[3] + "、" + statNames[5] + "、" + statNames[7]
		+ "越高，" + statNames[9] + "越低，擅长近距离的直接攻击。" + newlineToken
		+ newlineToken
		+ "◆" + statNames[12] + "：一定时间内持续作用于角色身上的异常状态。分为受到敌人攻击造成的不利影响，以及因为药剂的作用产生的有利状态。" + newlineToken
		+ "常见的不利影响有：" + newlineToken
		+ statusEffectNames[0] + "：一定时间内持续减少生命值。" + newlineToken
		+ statusEffectNames[1] + "：一定时间内移动速度降低。" + newlineToken
		+ statusEffectNames[2] + "：一定时间内无法行动。" + newlineToken
		+ statusEffectNames[3] + "：一定时间内操作方向颠倒。",
		"■性格概述■" + newlineToken
		+ "角色的性格共有冷静-中性-狂热三种，从状态区第二页可以看到性格条的状况。" + newlineToken
		+ newlineToken
		+ "■狂热性格■" + newlineToken
		+ "狂热性格越高，角色的攻击力和生命力越高，但是能使用的药剂越少。反复使用剑类攻击可以提高狂热性格的等级。" + newlineToken
		+ newlineToken
		+ "■冷静性格■" + newlineToken
		+ "冷静性格越高，角色的攻击力和生命力越低，但是能使用的药剂越多。反复使用魔法攻击可以提高冷静性格的等级。"
	};
	
	/**
	 * Steps reference quest names by index, so this array depends on the order of questNames.
	 */
	public static final String[] questScript =
	{
		"前往水帘村村长家，与村长对话。村长就住在村子东北角的洞穴里。",
		"完成水帘村南方出口附近的士兵交给的任务『" + questNames[0] + "』。",
		"完成水帘村南方出口附近的士兵交给的任务『" + questNames[1] + "』。",
		"完成水帘村南方出口附近的士兵交给的任务『" + questNames[2] + "』。",
		"前往水帘村村长家，接受村长的委托。村长就住在村子东北角的洞穴里。",
		"前往水帘村南方森林深处的洞穴，寻找失踪的探险家。路途遥远，请做好完全准备。",
		"和娜娜一起打开铁门。按*键可以切换角色，关卡必须两个角色互相配合才能通过。只有至尊宝才能推动石头。",
		"前往洞穴的最底层，寻找传说中的仙灵石。(Boss战)",
		"完成娜娜交给的任务『" + questNames[3] + "』。娜娜就在水帘村的村长家。任务所需的物品可以通过击杀森林洞穴里的小蜥蜴获得。完成任务后，如果不想原路返回，可以使用村长赠送的回城符瞬间返回村子。",
		"穿过水帘村北方的森林，抵达唐都。",
		"在森林里寻找能够烧毁荆棘的火把。",
		"将火把交给在荆棘附近等待的娜娜。",
		"和娜娜一起寻找绳索爬出地洞。按*键可以切换角色，关卡必须两个角色互相配合才能通过。",
		"在唐都城内打探影忍的消息。(影忍在唐都城东南角落的小巷中)",
		"和唐都城东北角军营入口的守卫对话。",
		"回到唐都城东南角落的小巷，和大家一起商量对策。",
		"和唐都城西南角的莫菲对话。",
		"完成唐都城西南角的莫菲交给的任务『" + questNames[22] + "』。",
		"穿过唐都城北方的森林，前往雪山山顶，击败魔族之王。",
		"完成唐都城的马利奥交给的任务『" + questNames[19] + "』。",
		"完成唐都城的马利奥交给的任务『" + questNames[20] + "』。",
		"完成唐都城的马利奥交给的任务『" + questNames[21] + "』。",
		"和吉尔一起潜入唐都军营。在军营中和按*键可以切换角色，卫兵面对的路口是无法用普通的行走通过的，但是卫兵无法看到背面的情况。使用吉尔时按5键可以隐身前进一段距离以躲过卫兵把守的路口。如果不小心被卫兵发现，可以前往唐都城西北角的洞口重新进入军营。",
		"杀出重围，突破到唐都城南方的入口处。"
	};
	
}
