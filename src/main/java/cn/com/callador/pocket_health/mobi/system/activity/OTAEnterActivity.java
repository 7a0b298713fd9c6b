/*
 * Puts the connected device into update mode. On connection, onConnected writes a two-byte key, a
 * six-byte command masked with it and an XOR check byte, then starts OTAEnterTimeoutThread. A
 * message 993 response beginning with 'O', 'K' and 4 closes the channel, stores flag 1 with the
 * binUrl, fileSize and validNum extras, and finishes with RESULT_OK. Message 50 instead stores
 * flag 0, sets RESULT_CANCELED and shows a not-supported notice.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * OTA功能
 * 1. 下载bin文件
 * 2. 擦除Ble设备空间
 * 3. 发送bin文件信息
 * 4. 发送bin文件数据
 * ------------------------------------------
 * 此Activity为发送命令进入OTA状态
 */
public class OTAEnterActivity extends CheckMonitorActivity {
    /**
     * Message code handled as the device not supporting the command.
     */
    static int notSupportMessage = 50;
    /**
     * Cleared on each connection and set only after the OK response.
     */
    boolean finished = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.ota_send_ota_cmd_activity;
    }

    @Override
    protected final void onInit() {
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
    protected final CheckStatus getCheckStatus() {
        return null;
    }

    @Override
    protected final int getBtFlags() {
        return 32;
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

    /**
     * 发送命令并接收CMD_ACK，进入OTA模式
     */
    @Override
    protected final void onConnected()
    {
        finished = false;
        this.packetChannel.writeBytes(new byte[]{});
        // 随机加密发送一个数据包
        // 加密key
        byte secret1 = (byte)(int)(Math.random() * 127.0 - 250.0);
        // secret1 comes from a value between -250 and -123, truncated to int and then wrapped to a
        // byte: -186.5 becomes -186, then 70. secret2 is always 6.
        byte secret2 = 6;
        byte[] dummy = new byte[6];
        dummy[0] = (byte)75;
        dummy[1] = (byte)118;
        dummy[2] = (byte)122;
        dummy[4] = (byte)58;
        dummy[5] = (byte)97;
        // Each command byte is XORed with secret1, so dummy[3], left at 0, goes out as secret1
        // itself.
        for(int i = 0; i < dummy.length; i ++)
        {
            dummy[i] ^= secret1;
        }
        // 写数据
        this.packetChannel.writeBytes(new byte[]{secret1, secret2}); // 密钥明文
        this.packetChannel.writeBytes(dummy); // 下发命令
        // 发送校验和
        int checksumSum = 0;
        // Despite its name, this check value is the XOR of the masked command bytes.
        for(int i = 0; i < dummy.length; i ++)
        {
            checksumSum ^= dummy[i];
        }
        this.packetChannel.writeBytes(new byte[]{(byte)checksumSum}); // 附加异或和

        // 启动监听进程
        new OTAEnterTimeoutThread(this).start();
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what == 993)
        {
            Bundle b = message.getData();
            byte[] buff = b.getByteArray("response");
            // OK 标志
            if(buff.length >= 3 && buff[0] == 'O' && buff[1] == 'K' && buff[2] == 4)
            {
                // 关闭通道
                this.packetChannel.setRunning(false);
                // The link is stopped and closed before the flag is saved and the activity
                // finishes.
                this.packetChannel.close();

                DatabaseHelper db = new DatabaseHelper(this);
                // Flag 1 is stored with the download details from the launching intent; getExtras
                // must be non-null.
                db.saveOtaFlag(1, this.getIntent().getExtras().getString("binUrl"), this.getIntent().getExtras().getInt("fileSize"), this.getIntent().getExtras().getInt("validNum"));
                db.close();

                this.setResult(RESULT_OK);
                finish();
                finished = true;
            }
        }
        else if (message.what == notSupportMessage)
        {
            DatabaseHelper db = new DatabaseHelper(this);
            // Flag 0 is stored with the same details; the activity stays open behind the dialog,
            // which gets OTAEnterFinishCallback.
            db.saveOtaFlag(0, this.getIntent().getExtras().getString("binUrl"), this.getIntent().getExtras().getInt("fileSize"), this.getIntent().getExtras().getInt("validNum"));
            db.close();

            this.setResult(RESULT_CANCELED);
            this.showMessage(this.getResources().getString(R.string.tip_ota_cmd_not_support_response), 1, new OTAEnterFinishCallback(this));
        }
        return super.handleMessage(message);
    }
}
