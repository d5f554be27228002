package com.elreza.ducksound;

import android.support.v7.app.AppCompatActivity;

// STUB: to be written (issue 5).
public class Audioplayer_1589760513_e3601f1a1d extends AppCompatActivity {
    String lastMessage;
    String infoTitle;
    String infoHostName;
    String infoHostAddress;
    String infoHostDetails;
    String infoExtra;
    String infoUrl;
    boolean infoReady;

    static void access$3200(Audioplayer_1589760513_e3601f1a1d a, AudioItem item, ResolvedTrack track) {
    }

    static void access$4700(Audioplayer_1589760513_e3601f1a1d a) {
    }

    static void access$4900(Audioplayer_1589760513_e3601f1a1d a) {
    }

    static void access$5100(Audioplayer_1589760513_e3601f1a1d a) {
    }
}
