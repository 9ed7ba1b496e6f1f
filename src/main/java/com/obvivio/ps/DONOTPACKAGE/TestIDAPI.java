/*
 * Logs in to a server volume through FilesFoldersWrapper, prints a listing taken from the root
 * folder, then uploads two local files and prints the value each upload returns.
 */
package com.obvivio.ps.DONOTPACKAGE;

import com.obvivio.ps.mybirt.idapi.FilesFoldersWrapper;
import com.obvivio.ps.mybirt.util.LogHelper;

import java.util.ArrayList;
import java.util.logging.Logger;

public class TestIDAPI {

	public static void main(String[] args) {

		String serverurl = "http://localhost:8000";
		String volume = "volume-01";

		Logger logger = LogHelper.initLogging("C:/temp/testidapi.txt", "ALL");

		FilesFoldersWrapper ffw = new FilesFoldersWrapper(serverurl, logger);
		ffw.login(volume,"administrator", "");

		ArrayList<String> files = ffw.getFilesAndFolders("/",true, "RPTDESIGN",false);

		System.out.println(files);

		// The uploads below run after logging has been closed.
		LogHelper.closeLogger();

		String id = ffw.uploadFile("C:/temp/bigfile.pdf", "/bigfile.pdf",false);
		System.out.println(id);

		id = ffw.uploadFile("C:/temp/reloadindicator - .txt", "/reloadindicator - .txt",false);
		System.out.println(id);

	}
}
