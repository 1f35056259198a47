/*
 * Loads packed one-bit-per-pixel tile bitmaps from resource streams into a growing table and
 * expands them into scaled ARGB images. loadTiles fixes a single scale factor from the screen size
 * and reads 27 blocks from "mpkg". loadTileSet appends more blocks from "ef"+id and records an
 * index pair for the set in tileTypes. Each stored block is width, height, a marker byte of 1,
 * then packed bits. decodeImage reads those bits least significant first, row by row, painting a
 * scaled square per bit. scaleX and scaleY must be set by loadTiles before tileWidth, tileHeight
 * or decodeImage return useful sizes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final public class ImageLoader {
	public static int scaleX;
	public static int scaleY;
	
	public static byte[][] tileData=new byte[][]{};
	static private int[] tileIndices=new int[]{};;
	static private int[] tileTypes=new int[]{};
	static private int[] pointData=new int[]{};
	static private int tileCounter=0;
	static private int[] tileRowCounts=new int[]{
		19,21,21,26,21,21,31,31,31
	};

	final static public void loadTiles() {
		final int width=GameScreen.screenWidth;
		final int height=GameScreen.minY;
		// Scale is one unit per hundred pixels, forced equal on both axes to the smaller value;
		// e.g. width 240 and minY 300 give 2 and 3, and both end as 2.
		scaleX=width/100;
		scaleY=height/100;
		scaleX=scaleX>scaleY?scaleY:scaleX;
		scaleY=scaleY>scaleX?scaleX:scaleY;
		try {
			DataInputStream stream=TextRenderer.openResource("mpkg");
			for (int i=0;i<27;++i) readBlock(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the next counter value to tileIndices and the block read from the stream to
	 * tileData. The existing rows are copied into an outer array one longer. Both grow only here,
	 * from zero, so a block's position in tileData equals its id.
	 */
	static private final void readBlock(DataInputStream stream) {
		int[] array=tileIndices;
		int id=tileCounter++;
		int offset=array.length;
		int newLength=offset+1;
		if (newLength<0) {
			tileIndices=array;
		} else {
			int length=array.length;
			tileIndices=new int[newLength];
			System.arraycopy(array,0,tileIndices,0,length>newLength?newLength:length);
		}
		tileIndices[tileIndices.length-1]=id;
		byte[][] oldData=tileData;
		tileData=new byte[oldData.length+1][];
		for (int i=0;i<oldData.length;++i) {
			tileData[i]=new byte[oldData[i].length];
			System.arraycopy(oldData[i],0,tileData[i],0,oldData[i].length);
		}
		tileData[tileData.length-1]=readTileBlock(stream);
	}
	
	final static public void loadTileSet(int id) {
		int rowCount=tileRowCounts[id];
		DataInputStream stream=TextRenderer.openResource("ef"+id);
		// The pair is computed before reading, from the id the first new block will get; e.g.
		// tileCounter 27 and set 0 (19 rows) store {28,44} and then read 18 blocks, ids 27 to 44.
		tileTypes=ArrayUtil.append(tileTypes,new int[]{tileCounter+1,tileCounter+rowCount-2});
		for (int index=0;index<rowCount-1;++index) {
			System.out.println("Start "+id+" - "+index);
			readBlock(stream);
			System.out.println("Inited "+id+" - "+index);
		}
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a width byte, a height byte, then one bit per pixel; e.g. 10x5 is 50 bits, 50%8 is 2,
	 * so (48/8)+1 is 7 bytes and the result has length 10. An exception before allocation returns
	 * an empty array.
	 */
	public static byte[] readResourceBytes(String path) {
		if (path.startsWith("/--/f")) System.out.println(path);
		int offset=0;
		byte[] result=new byte[offset];
		try {
			DataInputStream stream=new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(path));
			int width=stream.readByte();
			int height=stream.readByte();

			// one bit per pixel, rounded up to whole bytes
			int size=width*height;
			int bitOffset=size%8;
			if (bitOffset==0) {
				offset=size/8;
			} else {
				offset=(size-bitOffset)/8 +1;
			}
			result=new byte[offset+3];
			result[0]=(byte)width;
			result[1]=(byte)height;
			result[2]=1;
			stream.readFully(result,3,offset);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The unsigned short prefix counts the width and height bytes plus the bit bytes, hence the
	 * minus 2; e.g. a prefix of 9 leaves 7 bit bytes in a 10-byte result.
	 */
	public static byte[] readTileBlock(DataInputStream stream) {
		int offset=0;
		byte[] result=new byte[offset];
		try {
			offset=stream.readUnsignedShort();
			System.out.println("Len "+offset);
			int width=stream.readByte();
			int height=stream.readByte();
			offset-=2;
			result=new byte[offset+3];
			result[0]=(byte)width;
			result[1]=(byte)height;
			result[2]=1;
			stream.readFully(result,3,offset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pixel size is the stored dimension byte times the global scale times the requested size
	 * multiplier.
	 */
	final static public int tileWidth(int index, int tileSize) {
		return tileData[index][0]*scaleX*tileSize;
	}
	
	final static public int tileHeight(int index, int tileSize) {
		return tileData[index][1]*scaleY*tileSize;
	}
	
	/**
	 * Appends one six-int record to pointData, with 0 fixed in the second slot.
	 */
	public static void addPoint(int x, int y, int type, int index, int target) {
		pointData=ArrayUtil.append(pointData,new int[]{
			x,0,y,type,index,target
		});
	}
	
	/**
	 * Pairs are stored two ints per set, so the set's first entry sits at index groupId*2.
	 */
	final static public int tileType(int groupId) {
		return tileTypes[groupId<<1];
	}

	/**
	 * decodePos is the current source row and decodeRow the current column; both are reset at the
	 * start of every decodeImage call.
	 */
	static private int decodePos=0;
	static private int decodeRow=0;

	/**
	 * Paints the size*scaleX by size*scaleY block for source cell (row to, column from) into a
	 * row-major buffer with row stride width*scaleX*size; e.g. scale 2, size 1, width 10, row 1,
	 * column 3 starts at 3*2+2*20=46 and fills 46, 47, 66 and 67. Writes beyond the buffer are
	 * skipped.
	 */
	static private int[] fillTile(int[] data, int to, int from, int width, int size, int color) {
		for (int j=0; j<size*scaleY; ++j) {
			for (int i=0; i<size*scaleX; ++i) {
				int offset=from*scaleX*size+(to*scaleY*size)*(width*scaleX*size);
				if (offset+i+j*scaleX*width*size<data.length) {
					data[offset+i+j*scaleX*width*size]=color;
				}
			}
		}
		return data;
	}

	/**
	 * Decoding starts at byte 3, past the header, and stops once the last column of the last row
	 * is painted, so padding bits are ignored. If the data runs out first, the image is still
	 * built from the buffer, whose unpainted pixels stay transparent zero.
	 */
	public static Image decodeImage(byte[] array, int size, int color) {
		Image result=null;
		int k=size;
		int colorValue=color;
		int byteIndex=0;
		byte[] data=array;
		int width=data[byteIndex++];
		int height=data[byteIndex++];
		byte currentByte=0;
		int[] imgData=new int[width*height*scaleX*scaleY*k*k];
		decodePos=0;
		decodeRow=0;
		outer:
		for (int i=3;i<data.length;) {
			currentByte=data[i++];

			int bitOffset=0;
			while (bitOffset<8) {
				int flag=0;

				flag=currentByte;
				flag=flag>>bitOffset;
				++bitOffset;
				flag=flag&1;

				// Set bits become fully opaque in the given colour; clear bits are left fully
				// transparent.
				if (flag!=0) {
					imgData=fillTile(imgData,decodePos,decodeRow,width,k,0xff000000|colorValue);
				} else {
					imgData=fillTile(imgData,decodePos,decodeRow,width,k,0x00000000);
				}
				++decodeRow;

				if (decodeRow==width) {
					if (decodePos==height-1) {
						result=Image.createRGBImage(imgData,data[0]*scaleX*size,data[1]*scaleY*size,true);
						break outer;
					}
					decodeRow=0;
					++decodePos;
				}
			}
		}
		if (result==null) result=Image.createRGBImage(imgData,data[0]*scaleX*size,data[1]*scaleY*size,true);
		return result;
	}
}
