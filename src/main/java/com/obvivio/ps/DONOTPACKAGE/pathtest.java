/*
 * Resolves a relative folder made of "../" steps against the folder of a file path, using string
 * edits only. With the values below, the file name is cut off to give "/blah/blip/blopp/glop/bip".
 * The three "../" steps then drop bip, glop and blopp. The result printed is "/blah/blip/sub1".
 */
package com.obvivio.ps.DONOTPACKAGE;

public class pathtest {

	public static void main(String[] args) {
		
		String folder = "../../../sub1";
		
		StringBuilder currentfolder = new StringBuilder("/blah/blip/blopp/glop/bip/myfile.rptdesign");
		
		int ix = currentfolder.lastIndexOf("/");
		if (ix>-1) {
			currentfolder.delete(ix, currentfolder.length());
		}
		
		ix=0;
		while (folder.indexOf("../",ix)>-1) {
			// skip past this ../ and drop one folder level
			ix+=3;
			currentfolder.delete(currentfolder.lastIndexOf("/"),currentfolder.length());
		}
		
		// After three steps ix is 9, and substring(8) keeps the last slash, giving "/sub1".
		currentfolder.append(folder.substring(ix-1));
		System.out.println(folder);
		System.out.println(currentfolder);
	}
}
