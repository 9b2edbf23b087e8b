// Stand-in for the game's one small library (com.mojang:logging): the client only checks that it
// is on the classpath, as the real game fails without its libraries.
package com.mojang.logging;

public final class LogUtils {
    private LogUtils() {
    }
}
