package com.mivorio.dev696732.app730771;

import android.os.AsyncTask;

// SKELETON: to be written for real
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
