package com.PrivoBex.SoundBooster;

public class Constants {
	
	public static String carBrandsLabel = "Car Brands";
	public static String carDataLabel = "Car Data";
	
	// Flash packet values: 250 starts flashing (the booster enters its bootloader), 251 ends
	// flashing or a diagnosis session.
	public static int startFlashCommand = 250;
	public static int endCommand = 251;

}
