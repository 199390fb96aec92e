package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
final class CachePolicy {
    static boolean isAllowed() { return false; }
    static boolean canKeepFiles() { return false; }
    static boolean canDownloadQueued() { return false; }
}
