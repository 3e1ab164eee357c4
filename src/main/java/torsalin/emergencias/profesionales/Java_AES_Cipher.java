package torsalin.emergencias.profesionales;

import android.os.Build;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Java_AES_Cipher {
	
	private static int CIPHER_KEY_LEN         = 16; //128 bits
	private static String CIPHER_NAME         = "AES/CBC/PKCS5PADDING"; //AES encryption in CBC with PCKS5 padding
    static final String TAG                   = "Java_AES_Cipher";
    private static String KEY                 = "YOUR_AES_KEY_16B"; //Esta clave debe ser de 16 bytes
    private static final String IV            = GenerateRandomIv.randomStringNum(CIPHER_KEY_LEN); // IV aleatorio
    
    // encrypt
	public static String encrypt(String value) {	    	
		
        String key = KEY; //Esta clave debe ser de 16 bytes
        String iv  = GenerateRandomIv.randomStringNum(CIPHER_KEY_LEN);
        
        try {
        	
        	//Ajusta la clave a una longitud de CIPHER_KEY_LEN bytes
            if (key.length() < CIPHER_KEY_LEN) {
            	
            	int numPad = CIPHER_KEY_LEN - key.length();     
            	
            	for(int i = 0; i < numPad; i++){
            		key += "0"; //0 pad to len 16 bytes
            	}
            	
            }else if (key.length() > CIPHER_KEY_LEN) {
            	key = key.substring(0, CIPHER_KEY_LEN); //limitar longitud de la clave a CIPHER_KEY_LEN bytes
            }
            
            IvParameterSpec initVector = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec skeySpec     = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);
            
            byte[] encryptedVal = cipher.doFinal(value.getBytes());
            String returnval;
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            	returnval = Base64.getEncoder().encodeToString(encryptedVal); //Codificando en Base64 y transformando a string
                returnval += ":" + Base64.getEncoder().encodeToString(iv.getBytes("UTF-8")); //Codifica el IV en Base64 para transmitirlo
                
            }else{
            	returnval = android.util.Base64.encodeToString(encryptedVal, android.util.Base64.DEFAULT); //Codificando en Base64 y transformando a string
                returnval += ":" + android.util.Base64.encodeToString(iv.getBytes("UTF-8"), android.util.Base64.DEFAULT); //Codifica el IV en Base64 para transmitirlo
                
            }

            return returnval;
        } catch(Exception e) {
    		Log.e(TAG, "ERROR encrypt 61" + e);
        }

        return null;
    }
 	    
    // decrypt
    public static String decrypt(String encryptedValue) {
    	
        String key = KEY; //Esta clave debe ser de 16 bytes

        try {
        	
        	String[] parts = encryptedValue.split(":");
        	IvParameterSpec initVector = new IvParameterSpec(android.util.Base64.decode(parts[1], android.util.Base64.DEFAULT));
            SecretKeySpec skeySpec     = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            
            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, initVector);

            byte[] decryptedValBytes = cipher.doFinal(android.util.Base64.decode(parts[0], android.util.Base64.DEFAULT));
            String decryptedValue    = new String(decryptedValBytes);
            
            return decryptedValue;
        }
        catch(Exception ex){
    		Log.e(TAG, "ERROR decrypt 88:" + ex);
    	}
        
        return null;
    }
	
	// GENERADOR DEL IV
    private static class GenerateRandomIv{
        public static final  String    DATA   = "192837465564738291";
        public static final  Random    RANDOM = new SecureRandom();

        public static String randomStringNum(int len) {
            final StringBuilder builder = new StringBuilder(len);

            for (int i = 0; i < len; i++) {
                builder.append(DATA.charAt(RANDOM.nextInt(DATA.length())));
            }

            return builder.toString();
        }
    }
}
