/*
 * Copies an InputStream into a file, overwriting it and creating it first if absent. The file
 * object is returned even when copying fails part-way, so its contents may be incomplete.
 */
package com.jalnerex.b;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSaver {

	private String  storageRoot=Environment.getExternalStorageDirectory()+"/";
	private int bufferSize=4096;
	
	
	/**
	 * 将InputStream写入本地文件
	 * @param destinationDir 写入本地目录
	 * @param destinationName 文件名
	 * @param input      输入流
	 */
	public File  saveStream(String destinationDir,String destinationName,InputStream input){
		OutputStream output=null;
		File file=null;
		try{
			 file = new File(destinationDir + destinationName);
			if(!file.exists()){
				 file.createNewFile();
			 }
			 output = new FileOutputStream(file,false);
			
			byte[] buffer = new byte[bufferSize];
			// Stops on a read of zero as well as -1, so a stream that returns zero bytes ends the
			// copy early.
			for (int count=0; (count = input.read(buffer)) > 0 ;) {
				output.write(buffer, 0, count);
			}
			output.flush();
			output.close();
		}catch(Exception e){
			e.printStackTrace();
			try{ if(output!=null) output.close(); }catch(Exception ignored){}
		}
		return file;
	}
	
}
