/*
 * Runs one level's moving objects. loadLevel reads the level's objects as flat eight-int records.
 * layoutObjects turns grid coordinates into pixel positions and builds one two-frame sprite pair
 * for each distinct family, colour and size. paint draws the objects and the HUD. update, timed by
 * lastTickTime, scrolls the whole group in a four-state zigzag, spawns effects, and removes a
 * randomly chosen size-1 object after it shakes for two seconds. addScore and markFlashStart start
 * 400 ms windows in which paint draws the HUD numbers in random colours.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class LevelScreen {
	static private int[] hudColors={
		0xE1907D,0xE7B17F,0xEED482,0xE0F985,0xA9F5A7,0xAAF5CA,0xABF5EE,
		0xA1DCF9,0x94B7F8,0x8382F6,0xC182F6,0xE187D5,0xE087B0,0xE0878E,
		0xFF8047,0xFFD74C,0xFFFC55,0xFFC25C,0xBCFF0D,0xFFA000,0xFFFC55
	};
	static private int[] bgColors={
		0x990404,0xBF1E00,0x040404,0x1C1E51,0x181C58,0x8A084E,0x011E0E,
		0x004500,0x094040,0x200036
	};
	static private int[] fgColors={
		0xF40000,0xFF6F00,0x5C5C5C,0x42478C,0x232FDB,0xD00372,0x027D32,
		0x207091,0x6F037D
	};
	
	public static int currentLevel=-1;
	public static int backColor=0x00ff00;
	public static int frontColor=0x00ff00;
	public static int[] objects=new int[0];
	public static int objectCount=0;
	static private int speedState=0;
	public static int scrollX=0;
	public static int scrollY=0;
	static private long lastTickTime=0;
	static private int minX=0;
	static private int maxX=0;
	static private int uniqueTypeCount=0;
	static private int[] typeKeys;
	public static int[] objectTypes;
	static private Image[] sprites;
	static private Image hudIcon;
	static private long scoreFlashStart=-1;
	static private byte[] levelText;
	static private long coinFlashStart;
	static public int selectedIndex=-1;
	static private long selectStartTime=-1;
	public static int worldIndex;
	public static int stageIndex;
	public static int[] objectFlags;
	
	private static int speedX=0;
	private static int speedY=0;
	
	public static void loadLevel(int id) {
		try {
			scrollX=scrollY=speedState=0;
			Effects.objects=new int[0];
			FallingItems.items=new int[0];
			// Ids above 49 wrap to level 0; e.g. id 12 gives world 3, stage 3.
			if (id>49) id=0;
			worldIndex=(id/5)+1;
			stageIndex=(id%5)+1;
			Stats.setStage(stageIndex);
			levelText=TextRenderer.encode(worldIndex+"-"+stageIndex);

			DataInputStream ins=new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/--/export"+id+".data"));
			// The file's colour is kept only when the same level is reloaded; a new level replaces
			// it with a random palette colour and also picks a new front colour.
			backColor=ins.readInt();
			
			if (currentLevel!=id) {
				backColor=bgColors[GameScreen.nextRandom(bgColors.length)];
				frontColor=fgColors[GameScreen.nextRandom(fgColors.length)];
			}

			currentLevel=id;
			// The count is a signed byte and each object takes eight ints, read in order.
			objectCount=ins.readByte();
			objects=new int[objectCount<<3];
			for (int i=0; i<(objectCount<<3); ++i) {
				objects[i]=ins.readInt();
			}
			ins.close();
			layoutObjects();
			lastTickTime=System.currentTimeMillis();
			recomputeBounds();
			
			objectFlags=new int[GameScreen.boardRows];
			for (int i=0;i<objectFlags.length;++i) {
				objectFlags[i]=GameScreen.blendColor(i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Runs even when loading failed, choosing track 1 or 2 by the parity of currentLevel.
		SoundPlayer.requestPlay(1+(currentLevel%2));
	}
	
	/**
	 * Edges that only touch count as overlapping, since every comparison is inclusive.
	 */
	static public boolean rectsOverlap(int ax, int ay, int awidth, int aheight, int bx, int by, int bwidth, int bheight) {
		if ((ax<=bx+bwidth)&&(ay<=by+bheight)&&(bx<=ax+awidth)&&(by<=ay+aheight)) { 
			return true; 
		} else { 
			return false; 
		}
	} 
	
	static public void markFlashStart() {
		scoreFlashStart=System.currentTimeMillis();
	}
	
	static public void addScore(int amount) {
		// Scoring is ignored while a fill is in progress, that is, whenever fillProgress is not
		// -1.
		if (GameScreen.fillProgress!=-1) return;
		coinFlashStart=System.currentTimeMillis();
		amount*=GameScreen.nextRandom(5)+5;
		// every full thousand points grants a bonus
		if (Stats.score/1000 != (Stats.score+amount)/1000) {
			GameScreen.showMessage(35);
			Stats.bonusCount++;
			scoreFlashStart=System.currentTimeMillis();
		}
		Stats.score+=amount;
	}

	private static void layoutObjects() {
		// E.g. a width of 240 gives a horizontal cell of 1920/70=27 pixels; the vertical step is
		// minY*6/50.
		int itemSize=(GameScreen.screenWidth<<3)/70;
		int availW=GameScreen.minY*6;
		int yStep=availW/50;

		typeKeys=new int[objectCount*3];
		objectTypes=new int[objectCount];

		for (int i=0;i<typeKeys.length;++i) typeKeys[i]=-1;
		uniqueTypeCount=0;
		for (int i=0;i<objectCount;++i) {
			// Record slots: 0 family (tile index), 1 x, 2 y, 3 copied from 4, 4 colour key and
			// later the real colour, 6 scaled by world, 7 size multiplier.
			objects[(i<<3)+6]*=worldIndex;
			
			int x=objects[(i<<3)+1];
			int y=objects[(i<<3)+2];
			
			objects[(i<<3)+3]=objects[(i<<3)+4];

			int objSize=objects[(i<<3)+7];
			int family=objects[(i<<3)];

			int tW=ImageLoader.tileWidth(family,objSize);
			int tH=ImageLoader.tileHeight(family,objSize);

			int ox=objSize*itemSize;
			int oy=objSize*yStep;

			// The tile is centred in its cell: half of the cell size minus the tile size, on each
			// axis.
			ox-=tW;
			ox/=2;
			oy-=tH;
			oy/=2;

			objects[(i<<3)+1]=x*itemSize+ox;
			objects[(i<<3)+2]=y*yStep+oy;
			int ix=objects[(i<<3)+1];

			if (ix<minX) minX=ix;
			if (ix>maxX-tW) maxX=ix+tW;

			// objects sharing family, colour and size share one sprite pair
			boolean exists=false;
			for (int k=0;k<uniqueTypeCount;++k) {
				if (typeKeys[k*3]==objects[i<<3]&&
					typeKeys[k*3+1]==objects[(i<<3)+4]&&
					objects[(i<<3)+7]==typeKeys[k*3+2]) {
					exists=true;
					objectTypes[i]=k;
					break;
				}
			}
			// New keys are appended as (family, colour key, size) triples; typeKeys has room for
			// one triple per object.
			if (!exists) {
				typeKeys[uniqueTypeCount*3]=objects[i<<3];
				typeKeys[uniqueTypeCount*3+1]=objects[(i<<3)+4];
				typeKeys[uniqueTypeCount*3+2]=objects[(i<<3)+7];
				objectTypes[i]=uniqueTypeCount;
				++uniqueTypeCount;
			}
		}
		sprites=new Image[uniqueTypeCount<<1];

		for (int i=0;i<uniqueTypeCount;++i) {
			int objSize=typeKeys[i*3+2];
			int colorInd=GameScreen.nextRandom(hudColors.length);
			int color=hudColors[colorInd];
			// The key's colour slot is overwritten with a random HUD colour, then both frames are
			// decoded from tiles family and family+1.
			typeKeys[i*3+1]=color;
			sprites[i<<1]=ImageLoader.decodeImage(ImageLoader.tileData[typeKeys[i*3]],objSize,color);
			sprites[(i<<1)+1]=ImageLoader.decodeImage(ImageLoader.tileData[typeKeys[i*3]+1],objSize,color);
		}

		hudIcon=ImageLoader.decodeImage(ImageLoader.readResourceBytes("/--/hud.obj"),2,0xFFFFFF);

		// Each object's colour slot takes its type's chosen colour, replacing the key read from
		// the file.
		for (int i=0;i<objectCount;++i) {
			int objType=objectTypes[i];
			objects[i*8+4]=typeKeys[objType*3+1];
		}
		// Turns extents into scroll limits: scrollX below minX puts the leftmost object past the
		// left edge, and scrollX above maxX puts the rightmost edge past the screen width.
		// recomputeBounds, called next by loadLevel, rebuilds them from scratch.
		minX=-minX;
		maxX=GameScreen.screenWidth-maxX;
	}

	public static void paint(Graphics g) {
		// Frames alternate every 150 ms within a 300 ms cycle.
		int spriteStep=(((System.currentTimeMillis()%300)>150)?1:0);
		for (int i=0; i<objectCount; ++i) {
			int x=objects[(i<<3)+1];
			int y=objects[(i<<3)+2];
			g.drawImage(sprites[(objectTypes[i]<<1)+spriteStep],x+scrollX,y+scrollY,Graphics.LEFT|Graphics.TOP);
		}
		
		// The bonus count sits right of the icon, vertically centred on it; -1 selects the default
		// text colour, and a flash uses a random one until 400 ms have passed.
		int minWidth=hudIcon.getWidth()+6;
		int anchorY=(hudIcon.getHeight()+3)>>1;
		
		if (scoreFlashStart==-1) {
			g.drawImage(hudIcon,3,3,Graphics.LEFT|Graphics.TOP);
			byte[] data=TextRenderer.encode(Stats.bonusCount+"");
			TextRenderer.drawText(g,data,0,data.length,minWidth,anchorY,Graphics.LEFT,Graphics.VCENTER,-1);
		} else {
			g.drawImage(hudIcon,3,3,Graphics.LEFT|Graphics.TOP);
			byte[] data=TextRenderer.encode(Stats.bonusCount+"");
			TextRenderer.drawText(g,data,0,data.length,minWidth,anchorY,Graphics.LEFT,Graphics.VCENTER,GameScreen.nextRandom(0xffffff));
			if (scoreFlashStart+400<System.currentTimeMillis()) scoreFlashStart=-1;
		}
		
		minWidth=GameScreen.screenWidth;
		
		if (coinFlashStart==-1) {
			byte[] data=TextRenderer.encode(Stats.score+"");
			TextRenderer.drawText(g,data,0,data.length,minWidth,anchorY,6,Graphics.VCENTER,-1);
		} else {
			g.drawImage(hudIcon,3,3,Graphics.LEFT|Graphics.TOP);
			byte[] data=TextRenderer.encode(Stats.score+"");
			TextRenderer.drawText(g,data,0,data.length,minWidth,anchorY,6,Graphics.VCENTER,GameScreen.nextRandom(0xffffff));
			if (coinFlashStart+400<System.currentTimeMillis()) coinFlashStart=-1;
		}
		TextRenderer.drawText(g,levelText,0,levelText.length,GameScreen.screenWidth/2,0,Graphics.HCENTER,1,0xffff00);
	}
	/**
	 * A tick runs only after 2*(objectCount+3) ms; e.g. 10 objects wait 26 ms, so fewer objects
	 * move faster.
	 */
	public static void update() {
		if (objectCount<=0) {
			GameScreen.startFill(true);
		}
		if (lastTickTime+((objectCount+3)<<1)<System.currentTimeMillis()) {
			speedX=0;
			speedY=0;
			
			if (GameScreen.nextRandom(20)==1) {
				if (objectCount>0) {
					int index=GameScreen.nextRandom(objectCount);
					Effects.spawn(objects[index*8+1]+scrollX,objects[index*8+2]+scrollY,1);
				}
			}
			
			if (selectedIndex==-1&&(GameScreen.nextRandom(50)==1)) {
				if (objectCount>1) {
					selectedIndex=GameScreen.nextRandom(objectCount);
					// Only size-1 objects can be chosen; any other pick is discarded and retried
					// on a later tick.
					if (objects[8*selectedIndex+7]!=1) selectedIndex=-1;
					selectStartTime=System.currentTimeMillis();
				}
			}
			// a selected object shakes for two seconds, then is removed
			if (selectedIndex!=-1) {
				if (selectStartTime+2000>System.currentTimeMillis()) {
					objects[8*selectedIndex+1]+=(GameScreen.nextRandom(3)-1)*ImageLoader.scaleX;
					objects[8*selectedIndex+2]+=(GameScreen.nextRandom(3)-1)*ImageLoader.scaleY;
				} else {
					// The removal effect uses the object's first frame. Both parallel arrays
					// shrink together so objectTypes stays aligned with the records.
					Effects.images[4]=sprites[objectTypes[selectedIndex]<<1];
					Effects.spawn(objects[8*selectedIndex+1]+scrollX,objects[8*selectedIndex+2]+scrollY,4);
					objects=ArrayUtil.removeRange(objects,8*selectedIndex,8);
					objectTypes=ArrayUtil.removeRange(objectTypes,selectedIndex,1);
					--objectCount;
					selectedIndex=-1;
					recomputeBounds();
				}
			}
			// State 0 moves right until past maxX; states 1 and 3 step down once; state 2 moves
			// left until below minX. If scrollY is past two fifths of minY, a down state resets it
			// to 0, adds its step, and repeats on the next tick.
			switch (speedState) {
				case 0: {
					speedX=ImageLoader.scaleX*2;
					if (scrollX>maxX) speedState++;
					break;
				}
				case 1: {
					speedY=ImageLoader.scaleY*2;
					if (scrollY>GameScreen.minY*2/5) {
						scrollY=0;
						break;
					}
					speedState=2;
					break;
				}
				case 2: {
					speedX=ImageLoader.scaleX*-2;
					if (scrollX<minX) {
						speedState=3;
						break;
					}
					break;
				}
				case 3: {
					speedY=ImageLoader.scaleY*2;
					if (scrollY>GameScreen.minY*2/5) {
						scrollY=0;
						break;
					}
					speedState=0;
					break;
				}
			}

			scrollX+=speedX;
			scrollY+=speedY;

			lastTickTime=System.currentTimeMillis();
		}
	}

	/**
	 * minX starts at the screen width and maxX at 0, so with no objects the limits end as
	 * -screenWidth and screenWidth.
	 */
	public static void recomputeBounds() {
		maxX=0;
		minX=GameScreen.screenWidth;
		for (int i=0;i<objectCount;++i) {
			int ix=objects[(i<<3)+1];
			int objSize=objects[(i<<3)+7];
			int tW=ImageLoader.tileWidth(objects[i<<3],objSize);

			if (ix<minX) minX=ix;
			// ix>maxX-tW is the same test as ix+tW>maxX, tracking the rightmost right edge.
			if (ix>maxX-tW) maxX=ix+tW;
		}
		minX=-minX;
		maxX=GameScreen.screenWidth-maxX;
	}
}
