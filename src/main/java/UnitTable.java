/**
 * Static table of unit records and the rules for unlocking them: initAll fills all 84 slots with
 * default Unit objects, then the initUnit methods override chosen fields. Units form chains
 * through parentIndex, and both checks need the parent maxed and GameState.level[0] at least
 * minLevel. isAvailable also needs STATE_AVAILABLE, while meetsRequirements weighs prerequisites
 * against GameState.entries. initAll must run before either check, since the slots are null until
 * then.
 */
public class UnitTable {
	
	public static final int ITEM_HEIGHT=24;
	public static final int ITEM_GAP=10;
	public static final int LIST_TOP=50;
	public static final int LIST_BOTTOM=80;
	
	public static final byte STATE_LOCKED=0;
	public static final byte STATE_AVAILABLE=1;
	public static final byte STATE_OWNED=2;
	public static final byte STATE_UPGRADING=3;
	public static final byte STATE_MAXED=4;
	
	public static final byte KIND_PASSIVE=0;
	public static final byte KIND_ACTIVE=1;
	public static final byte KIND_SPECIAL=2;
	public static final byte KIND_ULTIMATE=3;
	
	public static final byte MODE_SINGLE=0;
	public static final byte MODE_MULTI=1;
	
	/**
	 * Holds ids 0 to 83; the last ten (74 to 83) are marked usesLeft -1 by initHiddenUnits.
	 */
	public static Unit[] units=new Unit[84];
	public static byte[] unitFlags=new byte[80];
	
	public static void initAll(){
		for(int i=0;i<units.length;i++){
			units[i]=new Unit();
		}
		for(int i=0;i<80;i++){
			unitFlags[i]=0;
		}
		// The per-unit setters below run after the loop above, so they only change fields of fresh
		// default Units.
		initHiddenUnits();
		initUnit0();
		initUnit50();
		initUnit51();
		initUnit52();
		initUnit53();
		initUnit54();
		initUnit55();
		initUnit56();
		initUnit57();
		initUnit58();
		initUnit59();
		initUnit60();
		initUnit61();
		initUnit62();
		initUnit63();
		initUnit64();
		initUnit65();
		initUnit66();
		initUnit67();
		initUnit68();
		initUnit69();
		initUnit70();
		initUnit71();
		initUnit72();
		initUnit73();
	}
	
	public static boolean isAvailable(int id){
		// Needs status available, a maxed parent if any, and level[0] of at least minLevel.
		if(units[id].status!=STATE_AVAILABLE) return false;
		if(units[id].parentIndex!=-1
				&&units[units[id].parentIndex].status!=STATE_MAXED) return false;
		if(GameState.level[0]<units[id].minLevel) return false;
		// Locks unit 71 for good once unit 17 is maxed: its status leaves STATE_AVAILABLE, so
		// later calls fail at the first check. The lock happens only after the other checks pass.
		if(id==71&&units[17].status==STATE_MAXED){
			units[id].status=STATE_LOCKED;
			return false;
		}
		return true;
	}
	
	public static boolean meetsRequirements(int id){
		// Status need not be STATE_AVAILABLE here; only maxed units are refused outright.
		if(units[id].status==STATE_MAXED) return false;
		if(units[id].parentIndex!=-1
				&&units[units[id].parentIndex].status!=STATE_MAXED) return false;
		if(GameState.level[0]<units[id].minLevel) return false;
		if(units[id].prerequisites!=null){
			if(GameState.entries==null) return false;
			// All mode: each prerequisite needs a matching entry whose count reaches its own; the
			// first match found scanning from the end decides, and a prerequisite with no match
			// fails the unit.
			if(units[id].requireAll!=0){
				for(int p=units[id].prerequisites.length-1;p>=0;p--){
					int found=0;
					for(int q=GameState.entries.length-1;q>=0;q--){
						if(SlotEntry.compare(GameState.entries[q],
								units[id].prerequisites[p])==0){
							if(GameState.entries[q].count
									<units[id].prerequisites[p].count){
								return false;
							}else{
								found=1;
								break;
							}
						}
					}
					if(found==0) return false;
				}
				return true;
			}else{
				// Any mode: one prerequisite with a matching entry of enough count returns true;
				// if none has one, the result falls to the status test below.
				for(int p=units[id].prerequisites.length-1;p>=0;p--){
					for(int q=GameState.entries.length-1;q>=0;q--){
						if(SlotEntry.compare(GameState.entries[q],
								units[id].prerequisites[p])==0
								&&GameState.entries[q].count
								>=units[id].prerequisites[p].count){
							return true;
						}
					}
				}
			}
		}
		// Reached with no prerequisites or an unmet any-mode list, so only STATE_UPGRADING
		// qualifies. Example: unit 60 has no prerequisites, so it passes here once unit 59 is
		// maxed and level[0] is at least 1.
		if(units[id].status==STATE_UPGRADING){
			return true;
		}
		return false;
	}
	
	public static class Unit {
		/**
		 * -1 means no parent, which skips the maxed-parent checks.
		 */
		public short parentIndex=-1;
		public short minLevel=1;
		public byte usesLeft=1;
		public byte status=STATE_AVAILABLE;
		public SlotEntry[] acceptItems;
		public SlotEntry[] prerequisites;
		public byte rewardMode=0;
		public int moneyReward=0;
		public int expReward=0;
		public SlotEntry[] rewardItems;
		/**
		 * Nonzero needs every prerequisite met; 0 accepts any one.
		 */
		public byte requireAll=1;
	}
	
	private static void initUnit0(){
		// Starting maxed makes meetsRequirements refuse unit 0 itself, while any unit naming it as
		// parent passes the parent check.
		units[0].status=STATE_MAXED;
	}
	
	private static void initHiddenUnits(){
		for(int i=9;i>=0;i--){
			units[(i+50)+24].usesLeft=-1;
		}
	}
	
	private static void initUnit50(){
		int u50=50;
		units[u50].parentIndex=3;
		units[u50].minLevel=1;
		units[u50].moneyReward=100;
		units[u50].expReward=16;
	}
	
	private static void initUnit51(){
		int u51=51;
		units[u51].parentIndex=50;
		units[u51].minLevel=3;
		units[u51].moneyReward=100;
		units[u51].expReward=32;
	}
	
	private static void initUnit52(){
		int u52=52;
		units[u52].parentIndex=51;
		units[u52].minLevel=4;
		units[u52].moneyReward=100;
		units[u52].expReward=64;
		units[u52].rewardMode=2;
		units[u52].rewardItems=new SlotEntry[2];
		int idx=0;
		units[u52].rewardItems[idx++]=new SlotEntry((short)14, (byte)5, (byte)15, (byte)1, 1);
		units[u52].rewardItems[idx++]=new SlotEntry((short)15, (byte)5, (byte)15, (byte)1, 1);
	}
	
	private static void initUnit53(){
		int u53=53;
		units[u53].parentIndex=7;
		units[u53].prerequisites=new SlotEntry[1];
		// Needs unit 7 maxed plus an entry in GameState.entries that SlotEntry.compare matches to
		// this one with at least its count.
		units[u53].prerequisites[0]=new SlotEntry((short)20, (byte)-10, (byte)-20, (byte)-10, 1);
		units[u53].moneyReward=100;
		units[u53].expReward=200;
	}
	
	private static void initUnit54(){
		int u54=54;
		units[u54].parentIndex=7;
		units[u54].minLevel=7;
		units[u54].moneyReward=100;
		units[u54].expReward=200;
	}
	
	private static void initUnit55(){
		int u55=55;
		units[u55].parentIndex=8;
		// usesLeft -1 here, as for ids 74 to 83.
		units[u55].usesLeft=-1;
		units[u55].moneyReward=1000;
	}
	
	private static void initUnit56(){
		int u56=56;
		units[u56].usesLeft=-1;
		units[u56].moneyReward=1000;
	}
	
	private static void initUnit57(){
		units[57].expReward=80;
	}
	
	private static void initUnit58(){
		int u58=58;
		units[u58].parentIndex=57;
		units[u58].expReward=80;
	}
	
	private static void initUnit59(){
		int u59=59;
		units[u59].parentIndex=58;
		units[u59].expReward=80;
	}
	
	private static void initUnit60(){
		int u60=60;
		units[u60].parentIndex=59;
		units[u60].status=STATE_UPGRADING;
		units[u60].expReward=80;
	}
	
	private static void initUnit61(){
		int u61=61;
		units[u61].parentIndex=60;
		units[u61].status=STATE_UPGRADING;
		units[u61].expReward=780;
		units[u61].rewardItems=new SlotEntry[1];
		units[u61].rewardItems[0]=new SlotEntry((short)14, (byte)2, (byte)9, (byte)3, 1);
		units[u61].rewardMode=3;
	}
	
	private static void initUnit62(){
		int u62=62;
		// Shares parent 60 with unit 61, so the chain branches: 61 ends there while 62 continues
		// through 63 up to 68.
		units[u62].parentIndex=60;
		units[u62].expReward=80;
	}
	
	private static void initUnit63(){
		int u63=63;
		units[u63].parentIndex=62;
		units[u63].expReward=80;
	}
	
	private static void initUnit64(){
		int u64=64;
		units[u64].parentIndex=63;
		units[u64].expReward=80;
	}
	
	private static void initUnit65(){
		int u65=65;
		units[u65].parentIndex=64;
		units[u65].expReward=80;
	}
	
	private static void initUnit66(){
		int u66=66;
		units[u66].parentIndex=65;
		units[u66].expReward=80;
	}
	
	private static void initUnit67(){
		int u67=67;
		units[u67].parentIndex=66;
		units[u67].expReward=80;
	}
	
	private static void initUnit68(){
		int u68=68;
		units[u68].parentIndex=67;
		units[u68].status=STATE_UPGRADING;
		units[u68].expReward=300;
		units[u68].rewardItems=new SlotEntry[1];
		units[u68].rewardItems[0]=new SlotEntry((short)15, (byte)1, (byte)6, (byte)3, 1);
		units[u68].rewardMode=3;
	}
	
	private static void initUnit69(){
		int u69=69;
		units[u69].parentIndex=47;
		units[u69].expReward=500;
		units[u69].prerequisites=new SlotEntry[1];
		units[u69].prerequisites[0]=new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1);
	}
	
	private static void initUnit70(){
		int u70=70;
		units[u70].parentIndex=69;
		units[u70].expReward=600;
		units[u70].prerequisites=new SlotEntry[1];
		units[u70].prerequisites[0]=new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1);
	}
	
	private static void initUnit71(){
		int u71=71;
		units[u71].parentIndex=70;
		units[u71].prerequisites=new SlotEntry[1];
		// No expReward is set, so the default 0 stays; isAvailable also locks this unit once unit
		// 17 is maxed.
		units[u71].prerequisites[0]=new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1);
	}
	
	private static void initUnit72(){
		int u72=72;
		units[u72].parentIndex=45;
		units[u72].expReward=400;
		units[u72].prerequisites=new SlotEntry[1];
		units[u72].prerequisites[0]=new SlotEntry((short)21, (byte)-10, (byte)-20, (byte)-10, 1);
		// rewardMode defaults to 0 (no reward items); 3 gives every entry of rewardItems.
		units[u72].rewardMode=3;
		units[u72].rewardItems=new SlotEntry[1];
		units[u72].rewardItems[0]=new SlotEntry((short)22, (byte)-10, (byte)-20, (byte)-10, 1);
	}
	
	private static void initUnit73(){
		int u73=73;
		units[u73].parentIndex=17;
		// Hangs off unit 17, the same unit whose maxing locks unit 71 in isAvailable; as
		// STATE_UPGRADING it passes meetsRequirements once 17 is maxed.
		units[u73].status=STATE_UPGRADING;
		units[u73].moneyReward=5000;
		units[u73].expReward=1000;
	}
}
