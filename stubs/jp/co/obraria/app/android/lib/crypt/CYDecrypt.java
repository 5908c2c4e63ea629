/*
 * Stand-in for the maker's sound decryption library. It decrypts nothing: the file is handed to a
 * MediaPlayer as it is, and the player comes back prepared.
 */
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

import java.io.IOException;

public class CYDecrypt {

    public MediaPlayer CYLoadMediaPlayFromEncrypted(String filePath) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(filePath);
        mp.prepare();
        return mp;
    }

    public MediaPlayer CYLoadMediaPlayFromEncryptedWithKey(String filePath, String key) throws IOException {
        return CYLoadMediaPlayFromEncrypted(filePath);
    }
}
