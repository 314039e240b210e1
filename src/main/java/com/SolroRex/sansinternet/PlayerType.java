package com.SolroRex.sansinternet;

/** How tracks are played; STREAM stays first, as the PLAYER_TYPE extra the screens send is always 0. */
public enum PlayerType {
    STREAM
}
