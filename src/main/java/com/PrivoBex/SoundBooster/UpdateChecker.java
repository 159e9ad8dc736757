/*
 * Runs the booster app's network jobs off the UI thread, choosing the job by the first string
 * passed to execute. The update check compares the server firmware revision with the app's
 * diagnostic version, and compares the car-data software version for the current car with the boot
 * version. It stores the outcome in the shared results array and sets BoosterBluetooth's update
 * step. Other jobs load or refresh the car-list dictionary, post a pincode recovery request or
 * fetch validation data. The car list is downloaded as CSV, turned into brand, model, generation
 * and node keys, and cached through PrefsStore when the server copy is newer.
 */
package com.PrivoBex.SoundBooster;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.insideperformance.insideperformance.insideperformance.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class UpdateChecker extends AsyncTask
{
	String brandKey = Constants.carBrandsLabel;
	String dataKey = Constants.carDataLabel;
	private Context context;
	/**
	 * Update-check output passed to CheckUpdateFragment: [0] the firmware result, [1] the software
	 * result, [2] "Yes" or "No" for whether any update exists, [3] the total download size in
	 * bytes. [3] stays null when no update is found or the check is skipped.
	 */
	String[] results = new String [4];
    /**
     * Car list filled by the selectNewCar and saveLatestDictionary jobs and handed to the car
     * picker.
     */
    HashMap<String, ArrayList> dictionary = new HashMap<String, ArrayList>();

	public UpdateChecker(Context ctx)
	{
		context = ctx;
	}
	
	/**
	 * The string that runTask returns becomes the result passed to onPostExecute.
	 */
	@Override
	protected Object doInBackground(Object[] args) 
	{
		// execute() on the raw task passes an Object[], which cannot be cast to String[]
		String[] params = java.util.Arrays.copyOf(args, args.length, String[].class);
		return runTask(params);
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();			
	}
	
	@Override
	protected void onProgressUpdate(Object[] values)
	{
		reportProgress((Integer[]) values);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}
	
	/**
	 * Hides progress and, when no network is available, leaves the current screen.
	 */
	@Override
	protected void onCancelled()
	{
		App.hideProgress();
		
		if (!NetworkHelper.isNetworkAvailable())
		{
			App.popBackStackTo(null);
		}
	}
	
	/**
	 * Downloads the revision text, splits it on "---" and reads characters 1 to 3 of the first
	 * entry as a version; e.g. an entry starting "r1.4" gives 1.4. A newer server version returns
	 * the whole first entry; otherwise, and on a non-OK response or an IO error, the no-update
	 * text is returned.
	 */
	private String checkFirmwareUpdate()
	{
		String listNewestFirmware = "";
		String answer = App.getAppContext().getResources().getString(R.string.updateNoUpdateText);
		
		try 
		{
			URL url = new URL("https://firmware.vendor.example/firmware/Revision.txt");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();        
			connection.setRequestMethod("GET");
			connection.connect();

			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{   
				InputStream inputStream = url.openStream();               
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String line;

				while ((line = br.readLine()) != null) 
				{
					listNewestFirmware = listNewestFirmware+line+"\n";                
				}
				
				br.close();
				
				String[] revisionEntries = listNewestFirmware.split("---");       		
				String firmwareServerVersionString = revisionEntries[0].substring(1, 4);
				float firmwareServerVersion = Float.parseFloat(firmwareServerVersionString);
				float firmwareCurrentVersion = getCurrentFirmwareVersion();
				
				if (firmwareServerVersion > firmwareCurrentVersion)
				{
					answer = revisionEntries[0];			        				        		
				}
				else
				{
					answer = App.getAppContext().getResources().getString(R.string.updateNoUpdateText);
				}
				
				App.logInfo("Firmware check result: server firmware: "+firmwareServerVersion+" current firmware: "+firmwareCurrentVersion+" result: "+answer);
			}        
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return answer;
	}
	
	/**
	 * Returns the Content-Length header of the URL, or 0 on an IO error; URLConnection reports -1
	 * when the header is absent.
	 */
	private int fetchFileSize(String urlString)
	{
        int contentLength = 0;
        URL updateUrl = null;
        
        try 
        {
                updateUrl = new URL(urlString);
                URLConnection connection = updateUrl.openConnection();
                contentLength = connection.getContentLength();
                ((HttpURLConnection) connection).disconnect();
        } 
        catch (IOException e) 
        {
                e.printStackTrace();
        }

        return contentLength;
	}		
	
	/**
	 * Builds the car-list tree from the downloaded rows, starting at row 1 because row 0 is the
	 * text before the first separator. brandKey lists brands, a brand lists its models, "brand
	 * model" lists generations, "brand model generation" lists nodes, and brandKey followed by all
	 * four parts lists the car-list values. Full data rows go under dataKey plus the brand.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private HashMap<String, ArrayList> buildDictionary(boolean writeToUserPrefs)
	{
 		HashMap<String, ArrayList> dictionary = new HashMap<String, ArrayList>();
		String[] carDataRows = downloadCarList();

		for (int i = 1;i <= carDataRows.length-1;i++)
		{
			String[] carDataCSV = carDataRows[i].split(",", -1);

			// short rows build the brand/model/generation tree, longer rows are full car data records
			if (carDataCSV.length < 7)
			{
				String carBrand = carDataCSV[1];
				String carModel = carDataCSV[2];
				String carGeneration = carDataCSV[3];
				String carNode = carDataCSV[4];
				String carList = carDataCSV[5];

				// Each level is added to its parent only while it has no key of its own; the same
				// row then gives it a key, so parent lists stay free of duplicates. E.g. row A, B,
				// C, D adds A under brandKey, B under "A", C under "A B", D under "A B C", and the
				// list value under brandKey "A B C D".
				if (dictionary.get(carBrand) == null)
				{
					addToDictionary(dictionary, brandKey, carBrand);	    			
				}

				if (dictionary.get(carBrand+" "+carModel) == null)
				{
					addToDictionary(dictionary, carBrand, carModel);   			
				}

				if (dictionary.get(carBrand+" "+carModel+" "+carGeneration) == null)
				{
					addToDictionary(dictionary, carBrand+" "+carModel, carGeneration);   			
				}

				if (dictionary.get(brandKey+" "+carBrand+" "+carModel+" "+carGeneration+" "+carNode) == null)
				{
					addToDictionary(dictionary, carBrand+" "+carModel+" "+carGeneration, carNode);    			
				}

				addToDictionary(dictionary, brandKey+" "+carBrand+" "+carModel+" "+carGeneration+" "+carNode, carList);
			}
			else
			{
				// Rows with seven or more fields are stored whole; checkSoftwareUpdate finds them
				// under dataKey plus the car name.
				String carBrand = carDataCSV[1];
				addToDictionary(dictionary, dataKey+" "+carBrand, carDataRows[i]);
			}
		}

		// a failed download gives no rows, and the stored list stays
		if (writeToUserPrefs && !dictionary.isEmpty())
		{
			PrefsStore.saveMaxHaustData(dictionary);
			App.logInfo("new dictionary saved");
		}
		
		return dictionary;
	}
	
	/**
	 * Starts the car picker with the dictionary and the brands label as its starting key, and only
	 * for a ListActivity. FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
	 * application context.
	 */
	@SuppressWarnings("rawtypes")		
	private void openCarList(Activity activity)
	{
		if (activity instanceof ListActivity)
		{
			Intent carSelect = new Intent(context, ViewList.class);
			carSelect.putExtra("extra", dictionary);
			carSelect.putExtra("temp", Constants.carBrandsLabel);
			carSelect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getAppContext().startActivity(carSelect);
		}         
    }
    
    /**
     * Appends value to the list under key and creates the list on first use; duplicate values are
     * kept.
     */
    @SuppressWarnings("rawtypes")
	private void addToDictionary(HashMap<String, ArrayList> dict, String key, String value)
    {
    	ArrayList<String> arrayList = new ArrayList<String>();
    	
    	if (dict.get(key) != null)
    	{
    		arrayList = dict.get(key);	
    		arrayList.add(value);    		
    	}
    	else
    	{
    		arrayList.add(value);    		
    	}
        
        dict.put(key, arrayList);    
    }
    
	/**
	 * Returns true, meaning a refresh is needed, when no cached dictionary or brand list exists,
	 * or when the server request fails or is not OK. It also returns true when the saved file's
	 * modified time is earlier than the server's Last-Modified. Both times are formatted as
	 * fixed-width "yyyy-MM-dd HH:mm:ss" strings, largest field first, so comparing the strings
	 * compares the times.
	 */
	private boolean isCarListOutdated()
	{
		boolean carListOutdated = true;		
		HashMap<String, ArrayList> dictionary = PrefsStore.loadMaxHaustData();
		String dateSaved = null;
				
		if (dictionary != null)
		{
			if (dictionary.get(brandKey) != null)			
			{
				String updateServerURL = "https://firmware.vendor.example/list/Data.csv";
				String dateUpdateServer = null;

				try 
				{ 
					URL url = new URL(updateServerURL);      
					HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();        
					httpConnection.setRequestMethod("GET");
					httpConnection.connect();

					if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
					{   
						URLConnection connection = url.openConnection();
						connection.connect();
						connection.getContentLength();
						// getLastModified gives milliseconds since the epoch, or 0 when the header
						// is missing.
						long time = connection.getLastModified();
						dateUpdateServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);    			  
					}
					else
					{
						return carListOutdated;
					}
				} 
				catch (Exception e) 
				{
					return carListOutdated;
				}

				String requestFile = "maxhaust.bin";
				// The saved side of the comparison is the modification time of maxhaust.bin in the
				// app's files directory.
				File file = new File(this.context.getFilesDir().getAbsolutePath() + "/"+requestFile);
				dateSaved = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(file.lastModified());

				// the saved list is outdated when the server copy was modified later
				carListOutdated = (dateSaved.compareTo(dateUpdateServer) < 0 && dateSaved != null);
				App.logInfo("Car list update result: server list:"+dateUpdateServer+" saved list: "+dateSaved+" result: "+carListOutdated);
			}
			else
			{
				App.logInfo("list was null");
			}
		}
		else
		{
			App.logInfo("list was null");
		}

		return (carListOutdated);   
	}	
	
	/**
	 * Reads characters 1 to 3 of the diagnostic software version, e.g. "x2.1" gives 2.1. Text that
	 * does not parse gives 0, so any server version above 0 then counts as newer.
	 */
	private float getCurrentFirmwareVersion()
	{
		String currentFirmwareVersionString = App.diagSoftwareVersion.substring(1, 4);
		float currentFirmwareVersion = 0;
		
		try
		{
			currentFirmwareVersion = Float.parseFloat(currentFirmwareVersionString);
		}
		catch (NumberFormatException e)
		{
			// set value to default
		}
		
		return currentFirmwareVersion;
	}

	/**
	 * Same parsing as getCurrentFirmwareVersion, applied to the boot software version.
	 */
	private float getCurrentSoftwareVersion()
	{			
		String currentSoftwareVersionString = App.bootSoftwareVersion.substring(1, 4);
		float currentSoftwareVersion = 0;

		try
		{
			currentSoftwareVersion = Float.parseFloat(currentSoftwareVersionString);
		} 
		catch (NumberFormatException e) 
		{
			// set value to default
		}
		
		return currentSoftwareVersion;			
	}
	
	/**
	 * Rebuilds and saves the car list when it is outdated; otherwise it returns the cached copy.
	 */
	@SuppressWarnings("rawtypes")
	private HashMap<String, ArrayList> loadDictionary()
	{
        HashMap<String, ArrayList> loadedDictionary;

		if (isCarListOutdated())
		{
			loadedDictionary = buildDictionary(true);
		}
		else
		{
			loadedDictionary = PrefsStore.loadMaxHaustData();
		}

        return loadedDictionary;
	}
	
	/**
	 * Finds the current car in two lookups: brandKey plus the main software version gives a car
	 * name, and dataKey plus that name gives its full CSV row. Fields 4 and 5 are joined into the
	 * server version, e.g. "3" and "2" give 3.2, and compared with the boot version. A newer
	 * version returns field 6; otherwise the no-update text is returned, and it is also returned
	 * when either lookup finds nothing.
	 */
	@SuppressWarnings("rawtypes")
	private String checkSoftwareUpdate()
	{
		String carDataRow = "";
		String carDataSoftwareUpdateResultString = "";
		String result = "";

		HashMap<String,ArrayList> dictionary = loadDictionary();
		ArrayList carNames = dictionary.get(brandKey+" "+App.mainSoftwareVersion);
		String carName = carNames == null ? null : String.valueOf(carNames.get(0));
		ArrayList carDataList = dictionary.get(dataKey+" "+carName);
		carDataRow = carDataList == null ? null : String.valueOf(carDataList.get(0));

		String[] listCarData = carDataRow == null ? null : carDataRow.split(",", -1);	

		if (listCarData == null)
		{
			App.logInfo("Error. check appDelegate.softwareVersionCarName");
			result = App.getAppContext().getResources().getString(R.string.updateNoUpdateText);
		}
		else
		{
			String carDataSoftwareServerVersionString = listCarData[4]+"."+listCarData[5];
			float carDataSoftwareServerVersion = Float.parseFloat(carDataSoftwareServerVersionString);
			float carDataSoftwareCurrentVersion = getCurrentSoftwareVersion();

			if (carDataSoftwareServerVersion > carDataSoftwareCurrentVersion)
			{
				carDataSoftwareUpdateResultString = listCarData[6];			        		
			}
			else
			{
				carDataSoftwareUpdateResultString = App.getAppContext().getResources().getString(R.string.updateNoUpdateText);
			}

			App.logInfo("Software check result: latest software: "+carDataSoftwareServerVersion+" current software: "+carDataSoftwareCurrentVersion+" result: "+carDataSoftwareUpdateResultString);
			result = carDataSoftwareUpdateResultString;
		}
		
		return result;
	}
	
	/**
	 * Reads the whole CSV into one string with the newlines removed, so rows are split on the
	 * separator word instead. A failed download yields a single empty element, which
	 * buildDictionary skips because it starts at index 1.
	 */
	private String[] downloadCarList()
	{
		String result = "";
		
		try 
		{
			String updateServerURL = "https://firmware.vendor.example/list/Data.csv";
			URL url = new URL(updateServerURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  

			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoInput(true);
			urlConnection.getResponseCode();

			urlConnection.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

			String line;
			while ((line = reader.readLine()) != null) 
			{
				result += line;
			}  

			reader.close();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return result.split("Maxhaust");
	}
	
	/**
	 * Posts data as UTF-8 and returns the response body with its lines joined without newlines. A
	 * non-OK response or any exception returns an empty string.
	 */
	private String postRequest(String data, String address)
	{
		URL url;
		String requestResult = "";
		
		try 
		{
			url = new URL(address);
			HttpURLConnection urlConnection = 
					(HttpURLConnection)url.openConnection();

			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");     

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.connect();
			OutputStream outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(data);
			writer.flush();
			writer.close();
			outputStream.close();	
			int responseCode=urlConnection.getResponseCode();  

			if(responseCode == HttpURLConnection.HTTP_OK) 
			{
				BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				String line="";

				while((line = in.readLine()) != null)
				{
					sb.append(line);
				}

				in.close();
				urlConnection.disconnect();
				return sb.toString();     
			}
			else
			{
				return "";
			}
		} 
		catch (Exception e) 
		{
			App.logInfo("Error "+e);
			e.printStackTrace();
		}
		
		return requestResult;
	}
	
	/**
	 * Posts with no body and returns the response body and the server's Date header, formatted as
	 * yyyy-MM-dd HH:mm:ss, joined by "&". A failed request returns just "&".
	 */
	private String fetchValidationData()
	{ 
        String lines = "";
        String dateUpdateServer = "";
		
		try 
        { 
        	String updateServerURL = "https://firmware.vendor.example/support/validation.php"; 
            URL url = new URL(updateServerURL);      
            HttpURLConnection c = (HttpURLConnection) url.openConnection();        
            c.setRequestMethod("POST");
            c.connect();
 
            if(c.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {   
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line;
    
                while ((line = reader.readLine()) != null) 
                {
                	lines += line;            		
                } 

                long time = c.getDate();	
                dateUpdateServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
            }
            else
            {
            	lines = "";
            }
        }
        catch (Exception e) 
        {
        	App.logInfo("Error "+e);
        	e.printStackTrace();
        }
        
        String result = lines+"&"+dateUpdateServer;
        
		return result;
    }
	
	/**
	 * Dispatches on params[0]. The returned string reaches handleResult, which acts only on
	 * "selectNewCar" and "checkUpdate".
	 */
	protected String runTask(String... params)
	{
		String resultToReport = null;
		
		switch (params[0])
		{
			case "checkUpdate":
		 		// A non-empty requirement message skips both checks and is reported in place of
		 		// each result.
		 		String requirementMessage = NetworkHelper.getUpdateRequirementMessage();

                if (requirementMessage.equals(""))
                {
                    results[0] = checkFirmwareUpdate();
                    results[1] = checkSoftwareUpdate();

                    if (results[0].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText)) &&
                    		(results[1].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText))))
                    {
                        results[2] = "No";
                    }
                    else
                    {
                        results[2] = "Yes";
                    }
                }
            	else
            	{
            		results[0] = requirementMessage;
                	results[1] = requirementMessage;
                	results[2] = "No";
            	}
            			
                // The branch order picks the update step: both results differing from the
                // no-update text means firmware and car data, then firmware alone, then car data
                // alone. results[3] holds the matching Content-Length or the sum of both, e.g.
                // 2048 and 512 give "2560".
                if (!requirementMessage.equals(""))
                {
                    App.logInfo("no update check: " + requirementMessage);
                }
                else if (!results[0].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText)) &&
                		(!results[1].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText))))
                {
                    results[3] = Integer.toString(fetchFileSize("https://firmware.vendor.example/firmware/firmware.bin")+
                                                  fetchFileSize("https://firmware.vendor.example/list/Data.csv"));
                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateFirmwareCarData);
                    App.logInfo("update for both firmware and car data");            		
                }
                else if (!results[0].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText)))
                {
                    results[3] = Integer.toString(fetchFileSize("https://firmware.vendor.example/firmware/firmware.bin"));
                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateFirmware);
                    App.logInfo("update for firmware"); 
                }
                else if (!results[1].equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText)))
                {
                    results[3] = Integer.toString(fetchFileSize("https://firmware.vendor.example/list/Data.csv"));
                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateCarData);	
                    App.logInfo("update for car data"); 
                }

                resultToReport = "checkUpdate";
                break;
            case "selectNewCar":		            		  
		        dictionary = loadDictionary();
		        resultToReport = "selectNewCar";
		        break;
            case "saveLatestDictionary":
		        dictionary = loadDictionary();
		        resultToReport = "saveLatestDictionary";
		        break;
            // Checks firmware only, and car data is part of the update step chosen in both
            // branches.
            case "checkSoftwareUpdateAvailable":
                String result = checkFirmwareUpdate();
                
                if (!result.equals(App.getAppContext().getResources().getString(R.string.updateNoUpdateText)))
                {
                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateFirmwareCarData);
                    App.logInfo("update for both firmware and car data");            		
                }
                else
                {
                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateCarData);
                    App.logInfo("update for car data");            		
                }
                
                resultToReport = "checkSoftwareUpdateAvailable";
                break;
            case "pincodeRecovery":
		        String recipient = App.getAppContext().getResources().getString(R.string.contact_email);
                // The server's response to the recovery post becomes the task result passed to
                // handleResult.
                String postData = "email="+App.pinEmail+"&pass="+App.boosterPin+"&carName="+App.pinDeviceAddress+"&sender="+recipient;
                resultToReport = postRequest(postData, "https://firmware.vendor.example/firmware/sendMail.php");
                break;
            case "getFunctionUnlockValidationData":
            	String validationData = fetchValidationData();
            	resultToReport = validationData;
            	break;
            default:
            	App.logInfo("UNKNOWN TASK!!!!");
            	break;
		}
		
		return resultToReport;
	}

    protected void reportProgress(Integer[] progress)
    {
        super.onProgressUpdate(progress);
    }
    
    /**
     * For selectNewCar it opens the car picker, passing a new ViewList only for openCarList's type
     * check. For checkUpdate it hands results to a new CheckUpdateFragment. Both branches hide the
     * progress indicator; other results do nothing here.
     */
    protected void handleResult(String result)
    {
        if (result.equals("selectNewCar"))
        {
        	openCarList(new ViewList());
        	App.hideProgress();
        }
        else if (result.equals("checkUpdate"))
        {
        	Bundle resultData = new Bundle();
        	resultData.putStringArray("ARG_DATA_ID", results);

        	Fragment newFragment = new CheckUpdateFragment();
        	newFragment.setArguments(resultData);

        	App.showFragment(newFragment, true, true, null);  
        	App.hideProgress();
        }
    }
}
