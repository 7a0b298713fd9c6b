/*
 * Downloads the OTA firmware for OTAActivity into memory and checks it before use. The bytes from
 * downloadUrl are stored in the activity's firmwareData. The length must equal fileSize, and a
 * byte-sum check must equal validNum. Success sends message 75 to the activity's handler. Any
 * failure sends message 76 and clears firmwareData.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

final class OTADownloadThread extends Thread {
    final OTAActivity activity;

    OTADownloadThread(OTAActivity a) {
        activity = a;
    }

    @Override
    public final void run() {
        try {
            URL url = new URL(activity.downloadUrl);
            InputStream is = url.openConnection().getInputStream();
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            int len = 0;
            // The finally block closes the input stream even when a read fails.
            try {
            while (true) {
                byte[] buffer = new byte[1024];
                len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                outputstream.write(buffer, 0, len);
            }
            } finally {
                is.close();
            }
            activity.firmwareData = outputstream.toByteArray();
            outputstream.close();

            // validate size & checksum

            if (activity.firmwareData.length != activity.fileSize) {
                throw (new Exception("bin file Size error"));
            }
            int validNum = 0;
            // Signed byte values are summed with % 256 after each step, so the running value stays
            // between -255 and 255. For example, 0x10 followed by 0xF0 (read as -16) gives 0.
            for (int i = 0; i < activity.firmwareData.length; i++) {
                validNum += activity.firmwareData[i];
                validNum = validNum % 256;
            }
            if (validNum != activity.validNum) {
                throw (new Exception("Bin valid num error"));
            }

            activity.handler.sendEmptyMessage(75);
        } catch (Exception e) {
            activity.handler.sendEmptyMessage(76);
            e.printStackTrace();
            activity.firmwareData = null;
        }
    }
}
