/*
 * Holds two int ids, an image string with its size, and a local image path set separately.
 */
package cn.selrilor.sdk.model;

public class LoginAdv{
	private int TextId;
	private int DownId;
	private String Image;
	private int Size;

	private String LocalImagePath = null;

	public int getTextId() { return TextId; }
	public int getDownId() { return DownId; }
	public int getImageSize() { return Size; }
	public String getImage() { 
		// An empty string is replaced by null and stored back, so callers need only a null check.
		if(Image != null && Image.equals("")) Image = null;
		return Image; 
	}
	
	public void setImagePath(String path) { this.LocalImagePath = path; }
	public String getImagePath() { return this.LocalImagePath; }

}
