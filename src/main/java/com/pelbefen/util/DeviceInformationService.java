package com.pelbefen.util;

import android.content.Context;
import android.os.Build;

import com.pelbefen.mdmcontroller.manager.XenMobileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DeviceInformationService {
	private static final String sSUPER_USER_APK = "/system/app/Superuser.apk";
	private static final String sTEST_KEYS = "test-keys";
	
	/**
	 * True only when the device is not reported as managed and at least one root indicator below
	 * is found. The checks stop at the first hit, so later shell commands may not run.
	 */
	public static boolean isDeviceRooted(Context cnt) {		
		return !XenMobileManager.isManaged(cnt) &&
			(hasTestKeys() ||
			hasSuperuserApk() ||
			canRunSuLookup() ||
			hasSuBinaryInPath() ||
			runsAsRoot());
	}
	
	// Scan for test-keys
	private static boolean hasTestKeys() {
		String buildTags = Build.TAGS;
		// Null TAGS counts as not found.
		return buildTags != null && buildTags.contains(sTEST_KEYS);
	}
	
	// Scan for Superuser APK
	private static boolean hasSuperuserApk() {
		boolean result = false;
		try {
			File file = new File(sSUPER_USER_APK);
			result = file.exists();
		} catch (Exception e) {
		}
	     
		return result;
	}
	
	// Check whether the su binary lookup can be run
	private static boolean canRunSuLookup() {
		ExecShell executer = new ExecShell();
		ArrayList<String> output = executer.executeCommand(ExecShell.SHELL_CMD.check_su_binary);
		
		// 'which' prints the path of su when it finds one, so only a non-empty output counts as
		// found; a command that cannot start gives null.
		return (output != null && !output.isEmpty());
	}
	
	// Scan the PATH directories for an su binary
	private static boolean hasSuBinaryInPath() {
		boolean result = false;
		 
		// PATH must be set, because getenv returns null otherwise.
		for(String pathDir : System.getenv("PATH").split(":")){
			if(new File(pathDir, "su").exists()) {
				result = true;
				break;
			}
		}
		
	    return result;
	}
	
	// Check if 'id' reports the root user
	private static boolean runsAsRoot() {
		ExecShell executer = new ExecShell();
		ArrayList<String> output = executer.executeCommand(ExecShell.SHELL_CMD.check_id);
		// Only the first output line is checked, case-insensitively, for uid=0.
		return output != null && output.size() > 0 && output.get(0) != null
				&& output.get(0).toLowerCase().contains("uid=0");
	}
	
	static class ExecShell {
		 
		private static String sLOG_TAG = ExecShell.class.getName();
		 
		private ExecShell() {
		}
		 
		public static enum SHELL_CMD {
			check_su_binary(new String[]{"/system/xbin/which","su"}),
			// Check if 'ID' returns root
			check_id(new String[]{"id"});
			   
			String[] commands;
			SHELL_CMD (String[] commands) {
				this.commands = commands;
			}
		}
		 
		public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
			String line = null;
			ArrayList<String> fullResponse = new ArrayList<String>();
			Process localProcess = null;
	        // Each array element is passed as one argument, with no shell in between.
	        try {
	        	// Return null if the command cannot be launched
	        	localProcess = Runtime.getRuntime().exec(shellCmd.commands);
	        } catch (Exception e) { 
	        	return null;
	        }
	 
	        // Only standard output is read, until end of stream.
	        BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
	        try {
	        	while ((line = in.readLine()) != null) {
	        		CommonLog.debug(sLOG_TAG, "Line received: " + line);
	        		fullResponse.add(line);
		        }
	        } catch (Exception ex) {
	        	// A read error keeps the lines already collected.
	        	CommonLog.debug(sLOG_TAG, "Exception launched: " + ex.toString());
	        }
	 
	        CommonLog.debug(sLOG_TAG, "Full response was: "+fullResponse);
	 
	        return fullResponse;
	    }
	}
}
