package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Each key is stored in its own SharedPreferences file named after that key, in MODE_PRIVATE.
 */
public class PrefsStore {
	
	// ******************************************************************
	// * Type: 	  Static Method
	// * Function: This method returns a string from the storage.
	public static String getStringPref(String stringName, boolean isLanguagePref) {
		
		SharedPreferences sp = App.getAppContext().getSharedPreferences(stringName, Context.MODE_PRIVATE);
		String languageCode = ""; 

		// For "language" the default follows the device locale: "de" for German, otherwise "en" (a
		// French locale gives "en"). Every other key defaults to "".
		if(isLanguagePref && stringName.equals("language")) {
			languageCode = Locale.getDefault().getLanguage();
			if(languageCode.equals("de") || languageCode.equals("DE"))
				languageCode = "de";
			else 
				languageCode = "en";
		}
		
		return sp.getString(stringName, languageCode);
	}
	
	// ******************************************************************
	// * Type: 	  Static Method
	// * Function: This method loads the max haust data from the storage and returns it as a hashmap.
		public static HashMap<String, ArrayList> loadMaxHaustData() {
		    // Returns null if the file is missing, unreadable or holds anything other than a
		    // HashMap. The ArrayList element types are not checked.
		    HashMap<String, ArrayList> maxHaustData = null;
		    try (FileInputStream fis = App.getAppContext().openFileInput("maxhaust.bin")) {
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        maxHaustData = (HashMap<String, ArrayList>) ois.readObject();
		        ois.close();
		        fis.close();
		    }catch(Exception e) {
		        maxHaustData = null;
		    }
		    return maxHaustData;
		} 
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method stores an integer for later retrieval.
		public static void setIntPref(int intvalue, String intName) {
			SharedPreferences sharedPreferences;
			// Setters use the current activity and getters use the app context. Both open the same
			// preference file by name. commit() writes synchronously, so the value can be read
			// right after.
			sharedPreferences = App.getCurrentActivity().getSharedPreferences(intName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(intName, intvalue);
			editor.commit();
		}
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method stores a string for later retrieval.
		public static void setStringPref(String stringvalue, String stringName) {
			SharedPreferences sharedPreferences;
			sharedPreferences = App.getCurrentActivity().getSharedPreferences(stringName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(stringName, stringvalue);
			editor.commit();
		}
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method stores a hashmap containing max haust values for later retrieval.
		public static void saveMaxHaustData(HashMap<String, ArrayList> maxHaustData) {
		   // MODE_PRIVATE replaces any existing file. Failures are only logged, and the
		   // caller gets no signal.
		   try (FileOutputStream fos = App.getAppContext().openFileOutput("maxhaust.bin", Context.MODE_PRIVATE)) {
		        ObjectOutputStream oos = new ObjectOutputStream(fos);
		        oos.writeObject(maxHaustData);
		        oos.flush();
		        oos.close();
		   } catch (Exception ex) {
		        Log.v("IO Exception", ex.getMessage());
		   }
		
		}
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method stores an integer array for later retrieval.
		public static void saveIntArray(int[] intArray, String key, int sizeOfIntArray) {
			// Format: each of the first sizeOfIntArray values followed by a comma, so {1,2,3}
			// becomes "1,2,3,". sizeOfIntArray must not exceed intArray.length.
			SharedPreferences sharedPreferences;
			sharedPreferences = App.getAppContext().getSharedPreferences(key, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			StringBuilder sb = new StringBuilder();
		    for(int i = 0; i < sizeOfIntArray; i++) { sb.append(intArray[i] + ","); }
		    editor.putString(key,sb.toString());
		    editor.commit();
		}
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method loads an integer array for later retrieval.
		public static int[] loadIntArray(String key, int sizeOfIntArray) {
			SharedPreferences sharedPreferences;
			sharedPreferences = App.getAppContext().getSharedPreferences(key, Context.MODE_PRIVATE);
			// Six values are used when nothing is stored. StringTokenizer skips the trailing
			// comma. Asking for more values than are stored throws NoSuchElementException, and a
			// non-numeric token throws NumberFormatException.
			String defaultValue = "1,1,1,0,0,0";
			String intArrayString = sharedPreferences.getString(key, defaultValue);
			@SuppressWarnings("resource")
			StringTokenizer st = new StringTokenizer(intArrayString, ",");
			int[] intArray = new int[sizeOfIntArray];
			for(int i = 0; i < sizeOfIntArray; i++) {
				intArray[i] = Integer.parseInt(st.nextToken());
			}
			return intArray;
		}	
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method loads and returns a string array.
		public static String[] getStringArray(String sKey, String separator, boolean getDefault) {
			// String.split treats separator as a regex and drops trailing empty strings. When
			// nothing is stored and getDefault is false, the result is a one-element array holding
			// "". The built-in lists apply only when the key has never been stored.
			String prefsString;
			SharedPreferences sp = App.getAppContext().getSharedPreferences(sKey, Context.MODE_PRIVATE);
			
			if(getDefault) {
				if(sKey.equals("changingMethodsList"))
					prefsString =  sp.getString(sKey, "Car Profiles&ESP Button&E/S/M Button&ECO Button&Reset on Cruise Control 2x&Not from the car");
				else if(sKey.equals("shortChangingMethodsList"))
					prefsString =  sp.getString(sKey, "Car&ESP&E/S/M&ECO&Reset 2x&Off");
				else 
					prefsString =  sp.getString(sKey, "Pro. 1&Pro. 2&Pro. 3&Pro. 4&Pro. 5");
			} 
			else {
				prefsString = sp.getString(sKey, "");
			}
				
			return prefsString.split(separator);
		}
		
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method returns an integer value by ID from the storage.
		public static int getIntPref(String intName, boolean isLanguagePref) {

			// Returns 0 when the key has never been stored.
			SharedPreferences sp = App.getAppContext().getSharedPreferences(intName, Context.MODE_PRIVATE);
			
			return sp.getInt(intName, 0);
			
		}
	
		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method loads a hashmap of corrupted Data.
		public static HashMap<String, ArrayList> loadCorruptedBoosters() {
		    // Same contract as loadMaxHaustData: null on any failure.
		    HashMap<String, ArrayList> corruptedBoosterData = null;
		    try (FileInputStream fis = App.getAppContext().openFileInput("corruptedBoosters.bin")) {
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        corruptedBoosterData = (HashMap<String, ArrayList>) ois.readObject();
		        ois.close();
		        fis.close();
		    }catch(Exception e) {
		        corruptedBoosterData = null;
		    }
		    return corruptedBoosterData;
		} 

		// ******************************************************************
		// * Type: 	  Static Method
		// * Function: This method saves a hashmap containing corrupted Booster data.
		public static void saveCorruptedBoosters(HashMap<String, ArrayList> corruptedBoosterData) {
		   try (FileOutputStream fos = App.getAppContext().openFileOutput("corruptedBoosters.bin", Context.MODE_PRIVATE)) {
		        ObjectOutputStream oos = new ObjectOutputStream(fos);
		        oos.writeObject(corruptedBoosterData);
		        oos.flush();
		        oos.close();
		   } catch (Exception ex) {
		        Log.v("IO Exception", ex.getMessage());
		   }
		
		}
}
