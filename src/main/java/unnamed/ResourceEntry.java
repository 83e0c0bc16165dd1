/*
 * Reads a list of positioned entries from a binary blob, taken either from a byte array or from a
 * classpath resource. Each record becomes one entry whose path is prefixed with the map directory.
 * Both readers share one format: a four-byte magic number, a version byte that must be 1, and a
 * short count. Each entry then holds three shorts (item id, tile x, tile y) and a string. The
 * handle callback does nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceEntry implements MessageHandler {
	public GameWorld owner;
	int itemId;
	int tileX;
	int tileY;
	String resourcePath;
		
	public ResourceEntry(int itemId,int tileX,int tileY,String resourcePath){
		this.itemId=itemId;
		this.tileX=tileX;
		this.tileY=tileY;
		this.resourcePath=resourcePath;
	}
	
	public static ResourceEntry[] fromBytes(byte[] data){
		ResourceEntry[]	entries=null;
		InputStream is = new ByteArrayInputStream(data);
		if(is==null){return null;}
		try{
			// A wrong magic number or a version other than 1 skips parsing, so the method returns
			// null rather than an empty array.
			if(Utils.readInt(is, 0)==0x42455645){
				int version=Utils.readUnsignedByte(is);
				if(version==1){
					int count=Utils.readShort(is, 1);
					entries=new ResourceEntry[count];
					for(int i=0;i<count;i++){
						int itemId=Utils.readShort(is, 1);
						int tileX=Utils.readShort(is, 1);
						int tileY=Utils.readShort(is, 1);
						String texturePath=Utils.readString(is, 0);
						// The stored string is relative, and prefixing TileMap.getMapDir() places
						// it under the map directory.
						String resourcePath=TileMap.getMapDir()+texturePath;
						entries[i]=new ResourceEntry(itemId, tileX, tileY, resourcePath);
					}
				}
			}
		}catch(IOException e){
			// A read error drops the partly filled array and returns null; the finally block still
			// closes the stream.
			e.printStackTrace();
			entries=null;
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	public static ResourceEntry[] fromResource(String path){
		if(path==null){return null;}
		ResourceEntry[]	entries=null;
		// Class.getResourceAsStream resolves a path with a leading slash from the classpath root;
		// a missing resource gives null and the method returns null.
		InputStream is = "".getClass().getResourceAsStream(path);
		if(is==null){return null;}
		try{
			if(Utils.readInt(is, 0)==0x42455645){
				int version=Utils.readUnsignedByte(is);
				if(version==1){
					int count=Utils.readShort(is, 1);
					entries=new ResourceEntry[count];
					for(int i=0;i<count;i++){
						int itemId=Utils.readShort(is, 1);
						int tileX=Utils.readShort(is, 1);
						int tileY=Utils.readShort(is, 1);
						String texturePath=Utils.readString(is, 0);
						String resourcePath=TileMap.getMapDir()+texturePath;
						entries[i]=new ResourceEntry(itemId, tileX, tileY, resourcePath);
					}
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			entries=null;
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return entries;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void handle(GameWorld sender, String text) {
	}
}
