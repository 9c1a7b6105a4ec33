/*
 * Static helpers shared by the fsui controls. setResources must be called first: every resource
 * lookup, bitmap load and raw-file copy below reads the Resources, package name and base path from
 * the static fields it fills. Drawable and raw ids are found by name from the first '.'-separated
 * part of a file name. Those resources are then decoded into bitmaps, scaled, read as UTF-8 text
 * or copied to files. screenWidth and screenHeight are assigned outside this class, and
 * scaleToScreen and the aspect checks depend on them. Other helpers check screen size, storage,
 * the network and zip extraction.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.util.EncodingUtils;

/**
 * anUtils类包含许多静态成员函数，这些函数在游戏中会经常用到，如加载图片文件、判断是否大屏幕
 */

public class anUtils {

	/**
	 * Null until setResources runs, and each lookup, decode and openRawResource call below
	 * dereferences it.
	 */
	protected static Resources resources;//存储程序资源

	/**
	 * Both are assigned outside this class. scaleToScreen treats 480 as the reference width and
	 * the aspect checks divide height by width, so they must be set, with a nonzero width, before
	 * use.
	 */
	public static float screenWidth;
	public static float screenHeight;

	static String packageName;

	static String basePath;
	/**
	 * path is joined to names by plain concatenation in writeRawToBaseDir, so it must already end
	 * with a separator.
	 */
	public static void setResources(Resources res, String pack, String path)
	{
		resources = res;
		packageName = pack;
		basePath = path;
	}
	/**
	 * 判断设备是否是大屏幕， 一般指7寸及以上的平板
	 * @param context
	 * @return 是大屏则返回true
	 */
	public static boolean isLargeScreen(Context context){
	   // The mask keeps only the size bits of screenLayout. The size constants grow from small to
	   // xlarge, so >= LARGE accepts both large and xlarge screens.
	   return (context.getResources().getConfiguration().screenLayout & 
	                          Configuration.SCREENLAYOUT_SIZE_MASK) >= 
	                                   Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	/**
	 * 判断屏幕高宽比是否不超过1.4
	 * @return 高宽比不超过1.4返回true
	 */
	public static boolean isNotTallScreen()
	{
		//800/480=1.667
		//480/320=1.5
		return  !(screenHeight/screenWidth > 1.400);
	}
	/**
	 * 800x480 gives 1.667 and counts as tall, while 480x320 gives 1.5 and does not. A ratio
	 * between 1.4 and 1.65 makes both this and isNotTallScreen return false.
	 */
	public static boolean isTallScreen()
	{
		//800/480=1.667
		//480/320=1.5
		return  (screenHeight/screenWidth > 1.650);
	}
	/**
	 * Scales a size laid out for a 480-wide screen linearly to the current width and truncates
	 * toward zero. For example, 20 on a 720-wide screen gives 20*720/480 = 30, and on a 320-wide
	 * screen gives 13.33, which becomes 13.
	 */
	static public int scaleToScreen(int v)
	{
		float  res = v*anUtils.screenWidth/480;
	  return (int)res;
	}
	
    /**
     * 获取drawable资源的id
     * @param fileName 文件名称（含扩展名）
     * @return 资源Id, 0表示不存在该资源
     */
	static public int getDrawableId(String fileName)
	{
		// Only the first '.'-separated part is used as the name, so "btn.png" looks up drawable
		// "btn". getIdentifier returns 0 when no such resource exists.
		String [] parts = StrCls.split(fileName, ".");
		int resId = resources.getIdentifier(parts[0], "drawable", packageName);
	    return resId;
	}
	/**
	 * 获取raw资源的id
	 * @param fileName 文件名称（含扩展名）
	 * @return 返回资源id，0表示不存在
	 */
	static public int getRawId(String fileName)
	{
		// Same name rule as getDrawableId, but in the raw type, so "rules.txt" resolves raw
		// "rules" or 0.
		String []parts = StrCls.split(fileName, ".");
		return resources.getIdentifier(parts[0], "raw", packageName);
	}
	/**
	 * 从drawable加载图片
	 * @param fileName 文件名称（含扩展名） 
	 * @return 加载后的图片，加载失败返回null
	 */
	static Bitmap loadDrawableBitmap(String fileName)
	{
	    int resId = anUtils.getDrawableId(fileName);
	    return BitmapFactory.decodeResource(resources, resId);
	}
	/**
	 * 加载图片文件
	 * @param path 图片路径
	 * @return 返回加载的图片，如果图片文件不存在或加载出错返回null
	 */
	public static Bitmap loadBitmapFile(String path)
	{
		Bitmap bitmap = null;
		// A missing file returns null before any decoding is tried.
		if (!FileCls.exists(path)) return null;
		bitmap = BitmapFactory.decodeFile(path);
		// A file that exists but does not decode is deleted. A later call then stops at the exists
		// check instead of decoding it again.
		if (bitmap==null)
		{
			FileCls.deleteFile(path);
		}
		return bitmap;
	}
	/**
	 * 从指定目录加载图片，如果该目录中不存在图片则则去drawable目录下加载
	 * @param dir 目录
	 * @param fileName  图片文件名称（含扩展名）
	 * @return  加载后的图片
	 */
	static Bitmap loadBitmapFromDir(String dir, String fileName)
	{
	   Bitmap bitmap = null;
	   // A file in dir takes priority over the bundled drawable of the same name. dir is
	   // concatenated directly, so it needs a trailing separator.
	   if (FileCls.exists(dir+fileName))
	   {
		    bitmap = BitmapFactory.decodeFile(dir + fileName);
	   }
	   else
	   {
	      int resId = anUtils.getDrawableId(fileName);
	      bitmap = BitmapFactory.decodeResource(resources, resId);
	   }
	   return bitmap;
	}
	/**
	 * 创建一个缩放后的新图片
	 * @param bitmap 要缩放的图片
	 * @param width  缩放后的宽度
	 * @param height 缩放后的高度
	 * @return 返回缩放后的图片
	 */
	 public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height)
	 {
		// Null input or a non-positive target size yields null. loadScaledDrawable avoids the
		// second case by checking the size itself first.
		if (bitmap==null) return null;
		if (width<=0 || height<=0) return null;
		
		/*如果图片宽和高和所需的一样则直接返回图片*/
		if (bitmap.getWidth()==width && bitmap.getHeight()==height) 
			return bitmap;
		
		// Sizes are truncated, so 99.9 becomes 99. The equality check above compares against the
		// unrounded floats, so a fractional size always produces a new bitmap.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, /*filterFlag*/true);		
	 }
	 
	 public static Bitmap scaleBitmapResource(int resourceId, float width, float height)
	 {
		 // If decoding fails, scaleBitmap receives null and the result is null.
		 Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
          
		 return scaleBitmap(bitmap, width, height);
	 }
	 /**
	  * 从Drawable目录加载图片文件并进行缩放
	  * @param fileName  图片文件名（含扩展名）
	  * @param width 指定新图片的宽度
	  * @param height 指定新图片的高度
	  * @return 缩放后的图片
	  */
	 static public Bitmap loadScaledDrawable(String fileName, float width, float height)
	 {
	     Bitmap bitmap = loadDrawableBitmap(fileName);
         if (bitmap==null)
        	 return null;
         else
         {
 	         // Unlike scaleBitmap, a non-positive width or height here means keep the original
 	         // size, so callers can pass 0 to load an unscaled image.
 	         if (width<=0 || height<=0) return bitmap;
 		
		      return  scaleBitmap(bitmap, width, height);
		 }
	      
	 }
	 /**
	  * Returns a new filtered bitmap holding the whole source rotated by degrees. The output is
	  * sized to the rotated bounds, so a 100x50 bitmap turned 90 degrees gives 50x100.
	  */
	 static public Bitmap rotateBitmap(Bitmap bitmap, int width, int height, int degrees)
	 {
			int bmpHeight = bitmap.getHeight();
			int bmpWidth = bitmap.getWidth();
			Matrix matrix = new Matrix();
		    matrix.setTranslate(width/2,  height/2);
		    matrix.postRotate(degrees);
		   
		     Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, 
		    		    bmpHeight, matrix, true);
			return rotatedBitmap;
	
	 }
	 public static boolean isExternalStorageAvailable()
	 {
	     // Only the fully mounted state counts as available, so read-only mounted storage returns
	     // false.
	     if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	     {
	    	 return true;
	     }
	     else
	     {
	        return false;
	     }
	 }
	 /**
	  * Reads the whole resource into one buffer sized by available() and decodes it as UTF-8. On
	  * any exception it prints the trace and returns "", so a failure looks the same to callers as
	  * an empty file.
	  */
	 public static String readRawResourceText(int fileId)
	 {
		   String res="";
		   try{
			   InputStream in = resources.openRawResource(fileId);
			   int length = in.available();
			   byte [] buffer = new byte[length];
			   in.read(buffer);   
			   res = EncodingUtils.getString(buffer, "UTF-8");
			   in.close();
		    }
		    catch(Exception e){
		    	e.printStackTrace();   
		   }
		   
		   return res;
	 }
	 public static void writeRawResourceToFile(int fileId, String path)
	 {
		 // Once deletion succeeds the exists check passes, so the file is rewritten from the
		 // resource on every call.
		 FileCls.deleteFile(path);
		 if (!FileCls.exists(path))
		 {
			 String s = readRawResourceText(fileId);
			 FileCls.writeText(path, s);
		 }
	 }
	 public static void writeRawToBaseDir(String name)
	 {
		 // A name with no raw resource (id 0) is skipped silently. Otherwise the text is written
		 // to basePath plus the full name, extension included.
		 int id = anUtils.getRawId(name);
		 if (id != 0)
			 writeRawResourceToFile(id, basePath+name);
	 }
	 /**
	  * 解密文件，将解密后的文件保存到SD卡
	  * @param destDir 解密后文件保存的目录
	  * @param file 原文件名称，如a.lic
	  * @return 是否成功
	  */
	 public static boolean decryptAndSaveFile(String destDir, String file)
	 {
		
		 boolean res= true;
		 try{
			  
			   // The name part of file before its extension offset is lowercased and prefixed with
			   // "code". The result names both the raw resource read here and the key passed to
			   // StrCls.process.
			   int off = StrCls.indexOfExtension(file);
			   String key = StrCls.substring(file, file, off);
			   key = "code" + key.toLowerCase();
			   int resId = getRawId(key);
		        InputStream in = resources.openRawResource(resId);
			    int length = in.available();
			    byte [] buffer = new byte[length];
			    in.read(buffer);   
			  
			    in.close();
			    String s = "DECRYPT_KEY_PLACEHOLDER";
			    byte[] buf = StrCls.process(buffer, buffer.length, key,s, true);
			   
			   // The output keeps the original file name under destDir. Any exception, including a
			   // raw resource that cannot be found, makes the method return false.
			   FileCls.writeBytes(destDir+ file, buf);
			   
			  }
			  catch(Exception e){
				  e.printStackTrace();
				  res = false; 
			  }
		
		   return res;
	 }
	 /**
	  * 判断网络是否已连接
	  * @param context
	  * @return
	  */
	 public static boolean isNetworkConnected(Context context) {
	         // Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED. A
	         // null service or a null array gives false.
	         ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	         if (connectivity != null) {

	                 NetworkInfo[] info = connectivity.getAllNetworkInfo();
	                 if (info != null) {
	                     for (int i = 0; i < info.length; i++) {
	                         if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                             return true;
	                         }
	                     }
	                 }
	         }
	     return false;
	} 
	/**
	 * 获取raw资源文件大小，如果文件不存在返回0
	 * @param resId
	 * @return 文件大小
	 */
	public static int getRawResourceSize(int resId)
	{
		   // The size is taken from available() on a newly opened stream. An unknown id throws
		   // inside the try, so 0 is returned.
		   int ret=0;
		   try{
			   InputStream in = resources.openRawResource(resId);
			   ret = in.available();
			   in.close();
		    }
		    catch(Exception e){
		    	e.printStackTrace();   
		   }
		   
		   return ret;
	}
	/**
	 * 获取drawable资源文件大小
	 * @param fileName
	 * @return 文件大小
	 */
	public static int getDrawableResourceSize(String fileName)
	{
		// Drawable ids are opened through openRawResource too, so this is the stored file's byte
		// count, not the image dimensions.
		int resId = getDrawableId(fileName);
		return getRawResourceSize(resId);
	}
	/**
	 * 读取资源文件，并复制到指定文件中
	 * @param resId 资源id
	 * @param fileName 文件路径
	 * @return 是否复制成功
	 */
	public static boolean copyRawToFile(int resId, String fileName)
	{
		
		// Copies the bytes unchanged, unlike writeRawNameToFile, which goes through UTF-8 text.
		// The result is true only if reading, writing and closing all finish without an exception.
		boolean res = false;
		try{
			   InputStream in = resources.openRawResource(resId);
			    int length = in.available();
			    byte [] buffer = new byte[length];
			    in.read(buffer);   
			  
			   in.close();
			  
			   OutputStream out = new FileOutputStream(fileName);
			   out.write(buffer, 0, length);
			   out.flush();
			   out.close();
			   res = true;
			  }
			  catch(Exception e){
				  e.printStackTrace();
				   
			  }
		  
		  
		 return res;
	}
	/**
	 * 将drawable资源文件复制到指定文件
	 * @param fileName drawable资源文件名
	 * @param destPath 目标文件，包括路径
	 * @return 是否复制成功
	 */
	public static boolean copyDrawableToFile(String fileName, String destPath) 
	 {
		  // A missing drawable gives id 0, so openRawResource throws inside copyRawToFile and the
		  // copy returns false.
		  int resId = getDrawableId(fileName);
		  return copyRawToFile(resId, destPath);
	 }
	/**
	 * 将raw资源文件以文本方式写入指定文件
	 * @param fileName
	 * @param destPath
	 * @return 资源不存在返回false
	 */
	public static boolean writeRawNameToFile(String fileName, String destPath) 
	 {
		  int resId = getRawId(fileName);
		  boolean res = false;
		  // Only a missing resource makes this return false. A read failure still writes the empty
		  // string returned by readRawResourceText and reports true.
		  if (resId != 0)
		  {
			  String s = readRawResourceText(resId);
			  FileCls.writeText(destPath, s);
			  res = true;
		  }
		  return res;
	 }
	/**
	 * 解压缩文件：
	 * @param zipFilePath : zip文件路径
	 * @param outDir     ：解压缩后的文件保存目录
	 * @throws IOException 
	 * @throws ZipException 
	 * @throws FileNotFoundException 
	 *
	 */
	public static void readByApacheZipFile(String zipFilePath,String outDir) throws IOException,FileNotFoundException , ZipException 
	{
	   // Each entry's path is checked with isInsideDir before anything is written for it. An entry
	   // such as "../x" resolves outside outDir, closes the archive and aborts with ZipException,
	   // and entries already extracted stay on disk.
	   ZipFile zf =new ZipFile(zipFilePath);
	   File baseDir = new File(outDir + "/");
	   for(Enumeration<? extends ZipEntry> entries =zf.entries(); entries.hasMoreElements();)
	   {
	     ZipEntry entry=entries.nextElement();
	     String zipEntryName = entry.getName();
	     String path =outDir + "/" + zipEntryName;
	     if (!isInsideDir(baseDir, new File(path))) {
	         zf.close();
	         throw new ZipException("Entry outside target directory: " + zipEntryName);
	     }
	     
		 // Directory entries only create the folder, and no stream is opened for them.
		 if(entry.isDirectory()){
	          File file = new File(path);
	          if (!file.exists()){
	              file.mkdirs();
	          }
	          continue;
	      }
	      
	      //输出文件路径信息
	      String filePath = path.substring(0, path.lastIndexOf("/"));
	      // Parent folders are created here too, so a file entry still extracts when no directory
	      // entry for its folder came before it.
	      File fileDir = new File(filePath);
	      if (!fileDir.exists()){
	          fileDir.mkdirs();
	      }
	      //输出文件  
	      OutputStream os =new BufferedOutputStream(new FileOutputStream(path));
	      InputStream is =new BufferedInputStream(zf.getInputStream(entry));
	      // Copies in 1024-byte chunks until read returns -1.
	      byte[] buf = new byte[1024];
	      int count = is.read(buf);
	      while(count != -1){
	           os.write(buf, 0, count);
	           count = is.read(buf);
	      }
	      os.close();
	      is.close();
	   }
	zf.close();
 }

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so "out/a/../b" counts as
	 * inside but "out/../x" does not. A separator is appended to base so that a sibling such as
	 * "/data/outX" is not accepted as inside "/data/out".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException
	{
		String base = dir.getCanonicalPath();
		String dest = target.getCanonicalPath();
		if (dest.equals(base)) return true;
		if (!base.endsWith(File.separator)) base += File.separator;
		return dest.startsWith(base);
	}
 
 
}
