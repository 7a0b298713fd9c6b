/*
 * Lets the user pick an alarm sound from the device's media store and returns the chosen uri. The
 * spinner selects which media flag to filter on, and loadAudioList rebuilds the list for that
 * choice. Previews are driven by package-prefixed broadcasts that stop or queue playback. OK
 * returns selectedUri with result code 1 and will not close while it is null.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAlarmAudioActivity extends BaseActivity {
    /**
     * Maps of title and _data values, rebuilt on every change of type.
     */
    List audioList;
    String selectedUri;

    // Lists the audio files of the type chosen in the spinner
    static void loadAudioList(SelectAlarmAudioActivity activity) {
        // Any preview is stopped first, because the list it came from is about to be replaced.
        activity.stopPlayback();
        if (activity.audioList != null) {
            activity.audioList.clear();
        }
        Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        ExtSpinner Sel = (ExtSpinner) activity.findViewById(R.id.selAlarmAudioType);
        String selection;
        // Positions 0 to 2 query internal storage for alarms, notifications and ringtones; any
        // other position switches to external storage and music.
        if (Sel.getSelectedItemPosition() == 0) {
            selection = "is_alarm = ? ";
        } else if (Sel.getSelectedItemPosition() == 1) {
            selection = "is_notification = ? ";
        } else if (Sel.getSelectedItemPosition() == 2) {
            selection = "is_ringtone = ? ";
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection = "is_music = ? ";
        }
        Cursor cursor = activity.getContentResolver()
                .query(uri, new String[]{"_id", "_data", "title"}, selection, new String[]{"1"}, "_id asc");
        // If the query yields no cursor, the old list stays cleared and the previous adapter is
        // kept.
        if (cursor != null) {
            activity.audioList = new ArrayList<Map<String, String>>();
            while (cursor.moveToNext()) {
                Map<String, String> audio = new HashMap<String, String>();
                audio.put("title", cursor.getString(cursor.getColumnIndex("title")));
                // _data is the media store's file path column for the entry.
                audio.put("data", cursor.getString(cursor.getColumnIndex("_data")));
                activity.audioList.add(audio);
            }
            cursor.close();
            SimpleAdapter adapter = new SimpleAdapter(activity, activity.audioList, R.layout.sports_alarm_audio_item,
                    new String[]{"title"}, new int[]{R.id.txtAudioTitle});
            ListView lst = (ListView) activity.findViewById(R.id.lstAlarmAudio);
            lst.setAdapter(adapter);
            lst.setOnItemClickListener(new AlarmAudioClickListener(activity));
        }
    }

    final void stopPlayback() {
        sendBroadcast(new Intent(getPackageName() + ".StopMusic"));
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_alarm_audio;
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {
    }

    @Override
    protected final void setupViews() {
        ExtSpinner Sel = (ExtSpinner) findViewById(R.id.selAlarmAudioType);
        Sel.setEntriesFromResource(R.array.audio_media_type);
        Sel.setSelection(0);

        AlarmAudioSelectedListener itemListener = new AlarmAudioSelectedListener(this);
        Sel.setOnItemSelectedListener(itemListener);
        // Called by hand so the first list loads at once instead of waiting for a selection event.
        itemListener.onItemSelected(null, null, 0, 0);
        // The volume keys then control the music stream used for previews.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        // Stops a running preview so that it does not outlive the screen.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    protected final void prepareExit() {
    }

    public final void addMusicQueue(String uri) {
        // Only one preview plays at a time: the current one is stopped before the new uri is
        // queued.
        stopPlayback();

        // 播放此铃声
        Intent audioIntent = new Intent(getPackageName() + ".AddMusicQueue");
        audioIntent.putExtra("uri", uri);
        sendBroadcast(audioIntent);
    }

    public void btnCancel_onClick(View v) {
        finish();
    }

    public void btnOK_onClick(View v) {
        if (selectedUri == null) {
            ToastUtil.showToastRes(this, R.string.msg_please_select_audio);
        } else {
            Intent uri = new Intent();
            uri.putExtra("uri", selectedUri);
            setResult(1, uri);
            finish();
        }
    }
}
