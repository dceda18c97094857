package rpl.android.logging;

public final class BuildConfig {
}
