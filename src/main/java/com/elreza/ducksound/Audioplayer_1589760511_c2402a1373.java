package com.elreza.ducksound;

// STUB: to be written (issue 5).
public class Audioplayer_1589760511_c2402a1373 extends Audioplayer_1589760513_e3601f1a1d {
}
