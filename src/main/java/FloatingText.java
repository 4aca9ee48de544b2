/*
 * Shows short-lived overlays: kind 1 draws a number or a fixed string above an actor in
 * game.actors, and kind 2 plays an effect animation from the shared Animator at a map position. A
 * show method arms the object, then tick advances it and render draws it relative to the camera
 * offset cx, cy. Text returns to idle when its timer runs out, while nothing in this class ends an
 * effect.
 */
import javax.microedition.lcdui.Graphics;

public class FloatingText {
	private MapLoader game;

	/**
	 * 0 idle, 1 text above an actor, 2 effect animation; tick and render branch on it.
	 */
	public byte kind;
	private short target;
	private int value;
	private byte timer;
	private byte duration;
	public int type;
	public int x;
	public int y;
	public int lifetime;
	public byte velocityX;
	public byte velocityY;
	private int digitCount;
	private Animator effects;
	private int effectId;
	private int effectSeqIndex;
	private short effectFrame;
	private int effectFrameCount;
	private short effectTick;

	public static byte TYPE_NONE=0;
	public static byte TYPE_BIG=1;
	public static byte TYPE_DODGE=2;
	public static byte TYPE_RESIST=3;
	public static byte TYPE_HOLD=4;
	public static byte TYPE_STATIC=5;
	public static byte TYPE_FLOAT_FAST=6;
	public static byte TYPE_SMALL=7;

	public FloatingText(MapLoader game){
		this.game=game;
		kind=0;
		effects=this.game.animator;
		lifetime=-1;
	}

	public void showText(int target, int value, int type){
		kind=1;
		this.target=(short)target;
		this.type=type;
		y=0;
		// Stored before the loop below divides the parameter down, so the drawn value stays whole.
		this.value=value;
		// These three number types last 5 ticks and count digits, e.g. 1234 gives digitCount 4;
		// the other types last 6.
		if(type==TYPE_NONE||type==TYPE_FLOAT_FAST||type==TYPE_SMALL){
			duration=5;
			digitCount=1;
			while(value/10>0){
				value/=10;
				digitCount++;
			}
		}else{
			duration=6;
		}
		timer=duration;
	}

	public void showLevelUp(int target, int type){
		this.target=(short)target;
		kind=1;
		this.type=type;
		duration=20;
		timer=duration;
	}

	public void showEffect(short type, int seqNo, int x, int y){
		kind=2;
		this.type=type;
		target=-1;
		// The animation, sequence and frame count are resolved once here so tick and render can
		// reuse them.
		effectId=effects.effectAnimIndex(type);
		effectSeqIndex=effects.effectSequenceIndex(effectId, seqNo);
		effectFrameCount=effects.effectFrameCount(effectId, effectSeqIndex);
		effectTick=0;
		effectFrame=0;
		this.x=x;
		this.y=y;
		lifetime=seqNo;
	}

	public void tick(){
		if(kind==1){
			// Checked before decrementing, so the last tick only turns the text idle.
			if(timer==0){
				kind=0;
			}else{
				if(type!=TYPE_STATIC){
					if(type==TYPE_FLOAT_FAST){
						y-=2;
					}else{
						// The rise halves each tick: with duration 5 the steps are 8, 4, 2, 1, 0,
						// a total of 15 pixels, and duration 6 adds one more 0.
						y-=8>>(duration-timer);
					}
				}
				timer--;
			}
		}else if(kind==2){
			effectTick++;
			effectFrame=effects.effectFrameAt(effectId, effectSeqIndex, effectTick);
			// The effect loops: once the step reaches effectFrameCount it restarts at frame 0.
			if(effectFrame>=effectFrameCount){
				effectTick=0;
				effectFrame=0;
			}
		}
	}

	public void render(Graphics g, int cx, int cy){
		if(kind==1){
			if(type==TYPE_NONE){
				if(value>=0){
					// Text sits 2 pixels above the actor's top (posY minus height), shifted by the
					// camera and raised by the negative y; negative values are skipped for this
					// type.
					UiDraw.drawNumber(g, 16091659, game.actors[target].posX-cx,
							game.actors[target].posY-cy-game.actors[target].height-2+y,
							15, 20, 5, 5, value, 33, true, 0);
				}
			}else if(type==TYPE_FLOAT_FAST){
				if(value>=0){
					UiDraw.drawNumber(g, 1638144, game.actors[target].posX-cx,
							game.actors[target].posY-cy-game.actors[target].height-2+y,
							15, 20, 5, 5, value, 33, true, 0);
				}
			}else if(type==TYPE_SMALL){
				if(value>=0){
					// This type leaves out y, so it stays in place while tick still changes y.
					UiDraw.drawNumber(g, 16777215, game.actors[target].posX-cx,
							game.actors[target].posY-cy-game.actors[target].height-2,
							12, 16, 4, 4, value, 33, true, 0);
				}
			}else if(type==TYPE_BIG){
				// Unlike the three number types above, negative values are drawn too.
				UiDraw.drawNumber(g, 14557983, game.actors[target].posX-cx,
						game.actors[target].posY-cy-game.actors[target].height-2+y,
						18, 24, 6, 6, value, 33, true, 0);
			}else if(type==TYPE_DODGE){
				UiDraw.drawOutlinedString(g, "\u95ea\u907f",
						game.actors[target].posX-cx,
						game.actors[target].posY-cy-game.actors[target].height-2+y,
						17, 3846126, 0);
			}else if(type==TYPE_RESIST){
				UiDraw.drawOutlinedString(g, "\u62b5\u6297",
						game.actors[target].posX-cx,
						game.actors[target].posY-cy-game.actors[target].height-2+y,
						17, 15389952, 0);
			}else if(type==TYPE_STATIC){
				// Drawn at the actor's position with no height or y offset, in line with tick
				// never moving TYPE_STATIC.
				UiDraw.drawOutlinedString(g, "\u7b49\u7ea7\u63d0\u5347",
						game.actors[target].posX-cx,
						game.actors[target].posY-cy,
						33, 64255, 3030669);
			}
		}else if(kind==2){
			effects.drawEffect(g, x-cx, y-cy, effectId, effectSeqIndex, effectFrame);
		}
	}
}
