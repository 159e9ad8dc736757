package com.PrivoBex.SoundBooster;

public class Constants {
	
	public static String carBrandsLabel = "Car Brands";
	public static String carDataLabel = "Car Data";
	
	public static int valueOne = 250;
	public static int valueTwo = 251;

}
