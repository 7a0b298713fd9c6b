/*
 * Runs a firmware update of the connected device as a step machine held in stage, which
 * handleMessage moves forward. Device replies arrive as message 992. A leading 0x06 byte, or 'C'
 * while waiting in stage 0, moves the current stage forward and sends the next encoded packet
 * through sendPacket. A leading 0x15 outside stages 1 and 2 aborts and shows the retry button.
 * Messages 31 and 75 start the download and the erase step, and VersionCheckThread is given the
 * same handler. showProgress posts message 74 to that handler, which redraws the percentage and
 * the bar.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.system.service.VersionCheckThread;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeCodec;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * OTA功能
 * 1. 下载bin文件
 * 2. 擦除Ble设备空间
 * 3. 发送bin文件信息
 * 4. 发送bin文件数据
 */
public class OTAActivity extends CheckMonitorActivity {
    // 0：等待设备响应
    // 1：读取设备版本
    // 2：下载bin文件
    // 3：擦除Ble设备空间
    // 4：发送bin文件信息
    // 5：发送bin文件数据
    // 6：数据发送结束
    // 7：升级完成
    private int stage = 0;
    /**
     * Firmware size in bytes, copied from message 31; it sets packageCount.
     */
    int fileSize;
    String downloadUrl;
    /**
     * Downloaded image, read from stage 3 on; it must be non-null by the time a stage 3 reply
     * arrives, and sendNextChunk slices it into 1024-byte chunks.
     */
    byte[] firmwareData;
    int validNum;
    /**
     * Byte offset of the next chunk. It is reset to 0 when the file-info packet is sent and grows
     * by 1024 per chunk, so after the last chunk it can exceed the image length.
     */
    private int dataOffset; // 当前下传数据偏移
    /**
     * Progress denominator: the number of 1024-byte chunks plus 5 for the steps before data. It
     * stays 0 until message 31, and showProgress turns 0 into 100.
     */
    private int packageCount; // 包数量
    private TextView percentText;
    private TextView statusText;

    @Override
    protected final int getLayoutId() {
        return R.layout.ota_activity;
    }

    @Override
    protected final void onInit() {
        stage = 0;
        this.percentText = (TextView)findViewById(R.id.txtOTAPercent);
        this.statusText = (TextView)findViewById(R.id.txtOTAStatus);
        BluetoothCommThread.setFlags(32);
        this.startSearch();
    }

    @Override
    protected final void onSocketError() {
    }

    @Override
    protected final void onWaveStop() {
    }

    @Override
    protected final void onWaveStart() {
    }

    @Override
    public void btnRetry_onClick(View view) {
        // The same flag value 32 set in onInit is set again before a retry; both failure paths
        // clear it to 0.
        BluetoothCommThread.setFlags(32);
        super.btnRetry_onClick(view);
    }

    @Override
    protected final void onConnected() {
        // A fresh connection restarts at stage 0, so the next 0x06 or 'C' reply requests the
        // version again.
        stage = 0;
    }

    @Override
    protected final CheckStatus getCheckStatus() {
        return null;
    }

    @Override
    protected final int getBtFlags() {
        return 0;
    }

    @Override
    protected final int getChartViewId() {
        return 0;
    }

    @Override
    protected final String getHelpText() {
        Resources res = this.getResources();
        return res.getString(R.string.tip_ota_sub_help);
    }

    @Override
    protected final void onParserReady(CheckResultInfo checkResult) {
    }

    @Override
    protected final void onHeartRateRules(List items) {
    }

    @Override
    protected final void onDataReceived(List values) {
    }

    @Override
    public boolean handleMessage(Message message) {
        Bundle b = null;
        byte[] bytes = null;
        // ota transformed message from PacketChannel
        if(message.what == 992)
        {
            b = message.getData();
            bytes = b.getByteArray("bytes");
            // 0x06 advances any stage, while 'C' is accepted only in stage 0.
            if(bytes[0] == 0x06 || (this.stage == 0 && bytes[0] == 'C'))
            {
                if(this.stage == 0)
                {
                    stage = 1;
                    this.showProgress(1, getResources().getString(R.string.lbl_ota_status_reading_version));
                    // 获取版本号
                    byte[] header = new byte[]{(byte)0xAA, (byte)0xFF, (byte)0x00};
                    byte[] data = new byte[]{0x07, 0x00};
                    // The two command bytes are padded with random bytes to 128, giving a 133-byte
                    // packet including the header and both checksum bytes.
                    this.sendPacket(header, data, 128);
                }
                else if(stage == 1)
                {
                    // 版本号响应
                    String info = null;
                    try
                    {
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        // Copies the reply after its first byte up to the first 0xFF byte (-1 as a
                        // signed byte), or to the end if there is none, then decodes it with the
                        // platform charset.
                        for(int i = 1; i < bytes.length; i ++)
                        {
                            if(bytes[i] == -1)
                            {
                                break;
                            }
                            bout.write(bytes[i]);
                        }
                        info = new String(bout.toByteArray());
                        bout.close();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // Fields are split on commas and parsed from their fourth character on, so
                    // "abc12" yields 12; non-numeric text there throws NumberFormatException,
                    // which is not caught here.
                    String[] tmp = info.split(",");
                    int reviseMinor = 0;
                    int reviseMajor = 0;
                    for(int i = 0; i < tmp.length; i ++)
                    {
                        if(tmp[i].startsWith(""))
                        {
                            reviseMajor = Integer.parseInt(tmp[i].substring(3));
                        }
                        if(tmp[i].startsWith(""))
                        {
                            reviseMinor = Integer.parseInt(tmp[i].substring(3));
                        }
                    }
                    // A zero in either number sends message 33, which shows the network-error
                    // toast, and stage stays at 1.
                    if(reviseMinor == 0 || reviseMajor == 0)
                    {
                        // 版本号错误
                        this.handler.sendEmptyMessage(33);
                        return false;
                    }
                    // Stage stays at 1 while the version check thread gets both numbers and the
                    // handler.
                    this.showProgress(2, getResources().getString(R.string.lbl_ota_status_check_version));
                    // 检查版本更新
                    new VersionCheckThread(this, reviseMajor, reviseMinor, this.handler).start();
                }
                else if(stage == 3)
                {
                    try
                    {
                        // Stage 3 is set only by message 75 when the erase command is sent, so
                        // this reply answers the erase and the file-info packet follows.
                        stage = 4;
                        this.showProgress(5, getResources().getString(R.string.lbl_ota_status_header));
                        byte[] header = new byte[]{0x01, 0x00, (byte)0xFF};
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        // The payload is the text after the last '/' of downloadUrl, a zero byte,
                        // then the image length as decimal text; for example, 2500 becomes the
                        // four characters "2500".
                        String filename = this.downloadUrl.substring(this.downloadUrl.lastIndexOf('/') + 1);
                        bout.write(filename.getBytes()); // 文件名
                        bout.write(new byte[]{0x00}); // \0
                        bout.write((this.firmwareData.length + "").getBytes()); // 文件大小
                        this.dataOffset = 0; // reset offset
                        byte[] data = bout.toByteArray();
                        bout.close();
                        this.sendPacket(header, data, 128);
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if(stage == 4 || stage == 5)
                {
                    try
                    {
                        // In stage 4 the reply acknowledges the file-info packet, and in stage 5
                        // the previous chunk; sendNextChunk sends either the next chunk or the end
                        // packet.
                        this.sendNextChunk();
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if(stage == 6)
                {
                    try
                    {
                        // Reached once the end packet from sendNextChunk is acknowledged; one more
                        // packet is sent, and the reply to it completes the update.
                        stage = 7;
                        byte[] header = new byte[]{0x01, 0x00, (byte)0xFF};
                        byte[] data = new byte[]{0x00}; // \0
                        this.sendPacket(header, data, 128);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if(stage == 7)
                {
                    // The last acknowledgement turns the Bluetooth adapter off, then shows the
                    // success dialog with OTAHomeCallback.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // 关闭蓝牙
                    adapter.disable();

                    this.showMessageRes(R.string.msg_ota_success, 1, new OTAHomeCallback(this));
                }
            }
            else if(bytes[0] == 0x15 && stage != 2 && stage != 1)
            {
                // Skipped in stages 1 and 2, the version and download steps; elsewhere the
                // handling matches a download failure.
                this.showTipRes(R.string.msg_ota_failed);
                BluetoothCommThread.setFlags(0);
                this.onSocketFailure();
                this.showStage("reset");
                this.findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
            }
        }
        else if(message.what == 31)
        {
            // 获得URL
            this.stage = 2;
            // Base URL from resources, a slash, the url extra, then a random number as the query
            // string, so each request URL differs.
            this.downloadUrl = (new StringBuilder(String.valueOf(this.getResources().getString(R.string.spo2_btn_ota_url))))
                    .append("/").append(message.getData().getString("url")).append("?").append(Math.random()).toString();
            this.fileSize = message.getData().getInt("file_size");
            this.validNum = message.getData().getInt("valid_num");
            // Chunk count rounded up plus 5: 5000 bytes gives 4 full chunks and one partial, 5,
            // then 10. The extra 5 cover progress steps 1 to 5 before data.
            this.packageCount = this.fileSize / 1024;
            if(this.fileSize % 1024 != 0)
            {
                this.packageCount ++;
            }
            this.packageCount += 5;
            this.showProgress(3, getResources().getString(R.string.lbl_ota_status_downloading));
            // 下载文件
            new OTADownloadThread(this).start();
        }
        else if(message.what == 32)
        {
            // 无新版本
            ToastUtil.showToastRes(this, R.string.msg_ota_no_update);
        }
        else if(message.what == 33)
        {
            ToastUtil.showToastRes(this, R.string.msg_ota_net_error);
        }
        else if(message.what == 75)
        {
            // Stage 3 is set before sending, so the device's reply to this erase command goes to
            // the file-info branch.
            this.stage = 3;
            this.showProgress(4, getResources().getString(R.string.lbl_ota_status_earse));
            // 擦除并开始ota
            byte[] header = new byte[]{(byte)0xAA, (byte)0xFF, (byte)0x00};
            byte[] data = new byte[]{0x05, 0x05, 0x00, 0x38, 0x00, (byte)0xC4, 0x00};
            this.sendPacket(header, data, 128);
        }
        else if(message.what == MSG_DOWNLOAD_FAIL)
        {
            this.showTipRes(R.string.msg_ota_net_error);
            BluetoothCommThread.setFlags(0);
            this.onSocketFailure();
            this.showStage("reset");
            this.findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
        }
        else if(message.what == MSG_UPDATE_PROGRESS)
        {
            float percent = message.getData().getFloat("percent");
            // Rounds to one decimal: 37.46 becomes 374.6, then 375, then 37.5.
            this.percentText.setText(Math.round(percent * 10) / 10f + "%");
            this.statusText.setText(message.getData().getString("remark"));
            View bg = this.findViewById(R.id.vw_pb_bg);
            View value = this.findViewById(R.id.vw_pb_value);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The track is the screen width less 160 dp, with 100 px as a fallback, and the fill
            // is the track less 2 dp, scaled by percent. On a 1080 px screen at density 3 the
            // track is 600 px, and 50% fills 297 px.
            int width = (int)(displayMetrics.widthPixels - 160 * displayMetrics.density);
            if(width <=0) width = 100;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, bg.getLayoutParams().height);
            bg.setLayoutParams(params);
            width = (int)((width - 2 * displayMetrics.density) * percent / 100);
            params = new LinearLayout.LayoutParams(width, value.getLayoutParams().height);
            value.setLayoutParams(params);
        }
        else if(message.what == 72)
        {
            // Posted by sendPacket when writing the encoded packet fails.
            this.showTipRes(R.string.lbl_ota_write_error);
        }
        // Every message, including those handled above, is also passed to the base class.
        return super.handleMessage(message);
    }

    // 随机加密发送一个数据包
    private void sendPacket(byte[] header, byte[] _data, int dataLength)
    {
        // Lays out the header, the payload and random filler up to dataLength bytes, then appends
        // a sum and an XOR checksum. _data must be no longer than dataLength, or it runs into the
        // checksum slots or past the array.
        byte[] data = null;
        // secret1 is 1 to 250, and each next secret is the previous one times 53 mod 256; for
        // example, 10 gives 18, then 186.
        int secret1 = ((int)(Math.random() * 65536)) % 250 + 1;
        int secret2 = (secret1 * 53) % 256;
        int secret3 = (secret2 * 53) % 256;

        data = new byte[header.length + dataLength + 2];
        // From here dataLength counts the header plus body, the bytes both checksums cover.
        dataLength = data.length - 2; // 减去校验和
        for(int i = 0; i < header.length; i ++)
        {
            data[i] = header[i];
        }
        for(int i = 0; i < _data.length; i ++)
        {
            data[header.length + i] = _data[i];
        }
        for(int i = header.length + _data.length; i < dataLength; i ++)
        {
            data[i] = (byte)(Math.random() * 65536);
        }
        int checksumSum = 0;
        int checksumXor = 0;
        for(int i = 0; i < dataLength; i ++)
        {
            checksumSum += data[i];
            checksumXor = checksumXor ^ data[i];
        }
        // The sum is of signed bytes, so % 256 keeps its sign; the byte cast keeps only the low 8
        // bits either way.
        checksumSum = checksumSum % 256;
        data[data.length - 2] = (byte)checksumSum;
        data[data.length - 1] = (byte)checksumXor;

        byte[] secret = new byte[]{(byte)secret1, (byte)secret2, (byte)secret3};
        // The three secrets go out unencoded in their own write, before the packet.
        this.packetChannel.writeBytes(secret);
        NativeCodec key = new NativeCodec();
        // The position passed to j starts at secret1 % 100 (10 for secret1 = 10) and grows by one
        // per byte.
        int offset = secret1 % 100;
        for(int i = 0; i < data.length; i ++)
        {
            data[i] = key.j(secret1, secret2, secret3, offset + i, data[i]);
        }
        if(!this.packetChannel.writeBytes(data))
        {
            this.handler.sendEmptyMessage(72);
        }
    }

    private static final int MSG_DOWNLOAD_FAIL = 0x4C; // 76
    private static final int MSG_UPDATE_PROGRESS = 0x4A; // 74
    private void showProgress(int stage, String status)
    {
        // Before message 31 sets the chunk count, 100 is used, so steps 1 and 2 show 1% and 2%.
        if(this.packageCount == 0)
        {
            this.packageCount = 100;
        }
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_PROGRESS;
        Bundle b = new Bundle();
        // The percent is the step over packageCount; with packageCount 10, step 6 gives 60%.
        b.putFloat("percent", stage*100f / this.packageCount);
        b.putString("remark", status);
        msg.setData(b);
        if(OTAActivity.this.handler != null)
        {
            OTAActivity.this.handler.sendMessage(msg);
        }
    }

    private void sendNextChunk() throws IOException
    {
        // Each call sends one chunk and sets stage 5, or, once dataOffset reaches the image
        // length, sends the end packet and sets stage 6.
        if(this.dataOffset < this.firmwareData.length)
        {
            byte[] header = new byte[0];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(this.firmwareData, this.dataOffset, this.dataOffset + 1024 <= this.firmwareData.length ? 1024 : this.firmwareData.length - this.dataOffset);
            // The last partial chunk is padded with 0x1A to 1024 bytes: a 2500-byte image at
            // offset 2048 gets 452 image bytes plus 572 padding bytes.
            if(this.dataOffset + 1024 > this.firmwareData.length)
            {
                for(int i = this.firmwareData.length; i < this.dataOffset + 1024; i ++)
                {
                    bout.write(new byte[]{0x1A});
                }
            }
            byte[] data = bout.toByteArray();
            bout.close();
            // Chunk k (counting from 0) shows progress step 6 + k, and its label reads k + 1 of
            // packageCount - 5, the real chunk count.
            this.showProgress(6 + this.dataOffset / 1024, getString(R.string.lbl_ota_status_data).replace("${PACKAGE_ID}", this.dataOffset / 1024 + 1 + "").replace("${PACKAGE_COUNT}", this.packageCount - 5 + ""));
            String logText = "bin data " + (this.dataOffset / 1024 + 1);
            // An empty header and a length of 1024 give a 1026-byte packet: the chunk plus two
            // checksum bytes.
            this.sendPacket(header, data, 1024);
            this.dataOffset += 1024;
            this.stage = 5;
        }
        else
        {
            // 结束升级
            this.showProgress(this.packageCount, getString(R.string.lbl_ota_status_end));
            byte[] header = new byte[0];
            byte[] data = new byte[]{0x00};
            // The end marker is one zero byte padded with random bytes to 128.
            this.sendPacket(header, data, 128);
            this.stage = 6;
        }
    }
}
