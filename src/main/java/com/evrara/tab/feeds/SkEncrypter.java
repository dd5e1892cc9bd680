/*
 * Encrypts strings with an RC4-style stream cipher keyed by one of the built-in keys. It returns
 * the result as lowercase hex followed by the chosen key's index. The constructor picks a key at
 * random and runs the key schedule once into sbox. encrypt permutes that same sbox as it runs, so
 * a second call starts from the state left by the first, not from the fresh schedule.
 */
package com.evrara.tab.feeds;

import java.util.Random;

public class SkEncrypter {
	
	protected int sbox[] = new int[256];
	protected String encKeys[] = new String[10];
	protected String keyValue;	
	protected int keyIndex = 0;
	
	public SkEncrypter()
	{	
		this.initKeys();
		Random r = new Random();
		keyIndex = r.nextInt(encKeys.length-1);	
		keyValue = encKeys[keyIndex];	
		
		int tempSwap;
	    int temp[] = new int[256];
	    int keylength = keyValue.length();
	    int i, j;
	    
	    for(i = 0; i <= 255; i++) 
	    {
	    	// The 256 slots take key characters cyclically; with a 16-character key, slot 16
	    	// reuses character 0.
	    	temp[i] = keyValue.charAt(i % keylength);
	        sbox[i] = i;
	    }
	    
	    j = 0;
	    for(i = 0; i <= 255; i++) 
	    {
	        j = (sbox[i] + j + temp[i]) % 256;
	        
	        tempSwap = sbox[i];
	        sbox[i] = sbox[j];
	        sbox[j] = tempSwap;
	        
	    }
	}
	
	protected void initKeys(){
		encKeys[0] = "ENCRYPTION_KEY_0";
		encKeys[1] = "ENCRYPTION_KEY_1";
		encKeys[2] = "ENCRYPTION_KEY_2";
		encKeys[3] = "ENCRYPTION_KEY_3";
		encKeys[4] = "ENCRYPTION_KEY_4";
		encKeys[5] = "ENCRYPTION_KEY_5";
		encKeys[6] = "ENCRYPTION_KEY_6";
		encKeys[7] = "ENCRYPTION_KEY_7";
		encKeys[8] = "ENCRYPTION_KEY_8";
		encKeys[9] = "ENCRYPTION_KEY_9";
	}
	
	public String encrypt(String pt) {
		
			int i = 0;
	        int j = 0;
	        
	        int tempSwap;
	        int a, k, cipherby;
	        
	        int len = pt.length();
	        int[] cipher = new int[len];
	
	        for(int z = 0; z < len; z++) 
	        {
	        	// prga
	            i = (i + 1) % 256;
	            j = (sbox[i] + j) % 256;
	            // swap
	            tempSwap = sbox[i];
	            sbox[i] = sbox[j];
	            sbox[j] = tempSwap;
	            // operation
	            a = (sbox[i] + sbox[j]) % 256;
	            k = sbox[a];
	            cipherby = pt.charAt(z) ^ k;	            
	            cipher[z] = cipherby;
	        }
	
	        // The key index follows the hex as one decimal digit, so cipher values 163 and 5 with
	        // key 4 give "a3054".
	        return this.charsToHex(cipher) + keyIndex;		
	}
	
	public String charsToHex(int[] charsAsInt)
	{
		String result = "";
		String hexes[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
		for(int i = 0; i < charsAsInt.length; i++)
		{
			// Writes the high nibble, then the low nibble: 163 maps to hexes[10] "a" and hexes[3]
			// "3", giving "a3".
			result = result + hexes[charsAsInt[i] >> 4] + hexes[charsAsInt[i] & 0xf];
		}
		return result;
	}	

		
}
