/*
 * Turns a password into a text name by DES-encrypting its bytes in ECB mode with a fixed key,
 * Base64-encoding the result and trimming the ends, so the same password always gives the same
 * name.
 */
package tw.com.ralmefen.bncblegateway.Util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class e3PasswordToMeshName {
    private static final byte[] encryptkey = {'K', 'E', 'Y',
            '_', 'H', 'E', 'R', 'E'};
    public static final byte[] encryptPsdkey = {'P','S',
            'D', '_', 'H',  'E', 'R', 'E'};
    public  static  String getName( String strPassword) throws Exception
    {
        Key k = new SecretKeySpec(encryptkey, "DES");
        Cipher c = Cipher.getInstance("DES/ECB/PKCS7Padding");
        c.init(Cipher.ENCRYPT_MODE, k);
        byte[] encryptedData = c.doFinal(
                strPassword.getBytes());
        // Worked example: a 4-byte password pads to one 8-byte block. Base64 turns that into 12
        // characters ending in '=', plus a newline, which makes 13. The trim then leaves 10
        // characters.
        String information = new String(android.util.Base64.encode(encryptedData,Base64.DEFAULT));
        // drop the first char and the last two (last Base64 char and the trailing newline)
        information = information.substring(1,information.length()-2);

        return(information);
    }
}
