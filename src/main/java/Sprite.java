/**
 * Camera for a 176x208 view that follows one actor in game.actors: updateBounds derives the
 * allowed top-left range from the map's pixel size, and setTarget and updateBounds snap the view
 * onto the actor. update recomputes the clamped position, sets direction bits and reports through
 * moving whether it changed. Bounds must be computed before setTarget or update.
 */
public class Sprite {
	private MapLoader game;

	public int x;
	public int y;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int boundsKey;
	public int entityIndex;
	public int[] lastClamped;
	public int clampedX;
	public int clampedY;
	public int dirFlags;
	public boolean moving;

	public Sprite(MapLoader game){
		this.game=game;
		x=-1;
		y=-1;
		boundsKey=-1;
		lastClamped=new int[4];
		lastClamped[2]=176;
		lastClamped[3]=208;
		entityIndex=-1;
	}

	public void reset(){
		// Clearing boundsKey makes updateBounds recompute.
		boundsKey=-1;
		entityIndex=game.activeIndex;
		updateBounds(5);
	}

	public void setTarget(int idx){
		entityIndex=idx;
		// Centres the 176x208 view on the actor (half sizes 88, 104) within updateBounds's bounds.
		x=Math.min(Math.max(game.actors[entityIndex].posX-88, minX), maxX);
		y=Math.min(Math.max(game.actors[entityIndex].posY-104, minY), maxY);
		dirFlags=0;
		clampedX=x;
		clampedY=y;
		lastClamped[0]=clampedX;
		lastClamped[1]=clampedY;
	}

	public void update(){
		moving=true;
		clampedX=Math.min(Math.max(game.actors[entityIndex].posX-88, minX), maxX);
		clampedY=Math.min(Math.max(game.actors[entityIndex].posY-104, minY), maxY);
		// On each axis the bits change only when the view is off that axis's edges; at an edge
		// they keep their old values. posX above targetX sets 2 and below sets 8, posY above
		// targetY sets 4 and below sets 1, and equality clears both.
		if(clampedX!=minX&&clampedX!=maxX){
			if(game.actors[entityIndex].posX>game.actors[entityIndex].targetX){
				dirFlags=(dirFlags&-9)|2;
			}else if(game.actors[entityIndex].posX<game.actors[entityIndex].targetX){
				dirFlags=(dirFlags&-3)|8;
			}else{
				dirFlags=(dirFlags&-3)&-9;
			}
		}
		if(clampedY!=minY&&clampedY!=maxY){
			if(game.actors[entityIndex].posY>game.actors[entityIndex].targetY){
				dirFlags=(dirFlags&-2)|4;
			}else if(game.actors[entityIndex].posY<game.actors[entityIndex].targetY){
				dirFlags=(dirFlags&-5)|1;
			}else{
				dirFlags=(dirFlags&-2)&-5;
			}
		}
		// moving stays true only when the clamped position differs from the previous one.
		if(lastClamped[0]==clampedX&&lastClamped[1]==clampedY){
			moving=false;
			return;
		}
		lastClamped[0]=clampedX;
		lastClamped[1]=clampedY;
	}

	public void updateBounds(int key){
		// A repeated key skips the recompute, so new map sizes need a new key or reset.
		if(key==boundsKey) return;
		boundsKey=key;
		// Example: 20 columns with tileShiftX 4 give 320 pixels, so x ranges 0 to 144; 8 columns
		// give 128, and minX=maxX=(128-176)>>1=-24 centres the smaller map.
		if((game.mapColumns<<game.tileShiftX)>=176){
			minX=0;
			maxX=(game.mapColumns<<game.tileShiftX)-176;
		}else{
			minX=((game.mapColumns<<game.tileShiftX)-176)>>1;
			maxX=minX;
		}
		if((game.mapRows<<game.tileShiftY)>=208){
			minY=0;
			maxY=(game.mapRows<<game.tileShiftY)-208;
		}else{
			minY=((game.mapRows<<game.tileShiftY)-208)>>1;
			maxY=minY;
		}
		x=Math.min(Math.max(game.actors[entityIndex].posX-88, minX), maxX);
		y=Math.min(Math.max(game.actors[entityIndex].posY-104, minY), maxY);
		dirFlags=0;
		clampedX=x;
		clampedY=y;
		lastClamped[0]=clampedX;
		lastClamped[1]=clampedY;
	}
}
