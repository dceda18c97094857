package rpl.android.cscs.fragments;

public final class BuildConfig {
}
