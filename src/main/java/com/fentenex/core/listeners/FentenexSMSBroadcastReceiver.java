/*
 * Handles the SMS Retriever broadcast. On success it pulls a standalone six-digit code from the
 * delivered text and posts it in a sticky SystemEvent on the default EventBus. On timeout it posts
 * a sticky event with no code, and sticky posting lets a subscriber that registers later still get
 * the last event.
 */
package com.fentenex.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.fentenex.core.model.SystemEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class FentenexSMSBroadcastReceiver extends BroadcastReceiver {
    /**
     * Logs every broadcast at error level, then acts only on SMS_RETRIEVED_ACTION; other actions
     * fall through silently.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SMSBroadcastReceiver", "SMS received " + intent.toString());
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            // Status codes other than SUCCESS and TIMEOUT match no case, so nothing is posted for
            // them.
            switch (smsRetrieverStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String smsMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    String code;
                    // The verification code is a standalone 6-digit number
                    Pattern phonePatternPrefix = Pattern.compile("\\b[0-9]{6}\\b");
                    Matcher matcher = phonePatternPrefix.matcher(smsMessage);
                    if (matcher.find()) {
                        code = matcher.group(0);
                        // Event type 304 carries the extracted code as its payload.
                        EventBus.getDefault().postSticky(new SystemEvent((short) 304, code));
                    } else {
                        Log.e("SMSBroadcastReceiver", "malformed sms, missing code: " + smsMessage);
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    EventBus.getDefault().postSticky(new SystemEvent((short) 305));
                    break;
            }
        }
    }
}
