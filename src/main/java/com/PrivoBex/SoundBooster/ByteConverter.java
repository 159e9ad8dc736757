/*
 * Static helpers that turn raw bytes into unsigned numbers, characters, strings and hex text, pack
 * an int into big-endian bytes, and translate channel names on German devices.
 */
package com.PrivoBex.SoundBooster;

import java.util.Locale;

public class ByteConverter {

	/** Convert a byte with values from -128 to 127 to an unsigned value (0 to 255). */
	public static int toUnsigned(byte in) {
		// Masking drops the sign extension, so -1 becomes 255 and 127 stays 127.
		return in & 0xFF;
	}

	/** Convert an array of bytes into a string. */
	public static String bytesToString(byte[] in) {
		// Decodes with the platform default charset; an empty array gives an empty string.
		return new String(in);
	}

    /** Convert an int into four bytes, most significant byte first. */
    public static byte[] intToBytes(int in) {
        byte[] result = new byte[4];
        // Each cast keeps only the low eight bits, so the sign of in does not matter; 0x01020304
        // becomes {1, 2, 3, 4}.
        result[0] = (byte)(in >> 24);
        result[1] = (byte)(in >> 16);
        result[2] = (byte)(in >> 8);
        result[3] = (byte)(in);
        return result;
    }

    public static String[] localizeNames(String[] channelNames){
        // Only a German default locale changes anything; the array is edited in place and that
        // same array is returned.
        if(Locale.getDefault().getLanguage().equals("de")){
            for(int i = 0; i < channelNames.length; i++){
                channelNames[i] = channelNames[i].replace("Profiles", "Profile");
                channelNames[i] = channelNames[i].replace("Button", "Taste");
                channelNames[i] = channelNames[i].replace("Car", "Auto");
                channelNames[i] = channelNames[i].replace("Exhaust", "Auspuff");
                // Runs before the plain "Cruise" rule, or "Cruise Control" would become "Tempomat
                // Control"; "without" precedes "with" for the same reason.
                channelNames[i] = channelNames[i].replace("Cruise Control", "Tempomat");
                channelNames[i] = channelNames[i].replace("Cruise", "Tempomat");
                channelNames[i] = channelNames[i].replace("On", "Ein");
                channelNames[i] = channelNames[i].replace("Off", "Aus");
                channelNames[i] = channelNames[i].replace("without", "ohne");
                channelNames[i] = channelNames[i].replace("with", "mit");
                channelNames[i] = channelNames[i].replace("new CC", "neu Tempomat");
                channelNames[i] = channelNames[i].replace("Right", "Rechts");
                channelNames[i] = channelNames[i].replace("Left", "Links");
                channelNames[i] = channelNames[i].replace("Paddle Shift", "Schaltwippe");
                channelNames[i] = channelNames[i].replace("Hand-Brake", "Handbremse");
                channelNames[i] = channelNames[i].replace("Not from the car", "Nicht vom Auto");
            }
        }
        return channelNames;
    }

    public static Character toCharacter(byte in) {
        return (char)(in & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            char[] hexArray = "0123456789ABCDEF".toCharArray();
            // High nibble first, two characters per byte: 0x0A gives "0A" and -1 gives "FF".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
