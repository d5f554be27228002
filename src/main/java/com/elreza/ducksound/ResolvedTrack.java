package com.elreza.ducksound;

// STUB: to be written (issue 5).
public class ResolvedTrack {
}
