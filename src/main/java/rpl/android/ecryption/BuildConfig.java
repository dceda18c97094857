package rpl.android.ecryption;

public final class BuildConfig {
}
