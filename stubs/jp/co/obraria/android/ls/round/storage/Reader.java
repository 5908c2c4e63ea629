/*
 * Stand-in for the maker's LS Round identifier library: identifiers kept in files of the app's
 * external storage folder, made the first time they are read.
 */
package jp.co.obraria.android.ls.round.storage;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.ls.round.id.Encoder;

public class Reader {

    public static String getLsIdentify(Context context, Encoder encoder) {
        return encoder.encrypt(readOrCreate(context, ".ls_round_identify"));
    }

    public static String getLsIdentifyV2(Context context) {
        return readOrCreate(context, ".ls_round_identify_v2");
    }

    public static String getAdIdInfo(Context context) throws IOException {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    private static synchronized String readOrCreate(Context context, String name) {
        File file = new File(FileUtil.getExternalStoragePackageDataDir(context, true), name);
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
