/*
 * Shows the payment layout and writes one info log line when the screen is created; it holds no
 * state.
 */
package com.daltedor.apper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class PaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Log.i("Message", "PaymentActivity_Success.");
    }
}
