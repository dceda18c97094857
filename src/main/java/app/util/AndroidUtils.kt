/*
 * Collects stateless helpers for Android code: comparing media-browser paging extras, building
 * debug and JSON-like strings, and checking a permission together with its app op. It also covers
 * distance and rounding math, Base64 encoding, file-extension parsing, boxing primitive classes
 * and grouping animators. The object holds no fields, so no call depends on an earlier one, and
 * @JvmStatic lets Java callers use each function without going through the instance.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.browse.MediaBrowser
import android.os.Bundle
import android.util.Base64
import kotlin.reflect.KClass

object AndroidUtils {


    /**
     * A missing bundle counts as equal to one that has neither EXTRA_PAGE nor EXTRA_PAGE_SIZE,
     * because absent ints read as -1. For example, null against an empty bundle gives true, but
     * null against a bundle holding only a page size of 20 gives false.
     */
    @JvmStatic
    fun arePagingExtrasEqual(old: Bundle?, new: Bundle?): Boolean {
        if (old === new) {
            return true
        }
        if (old == null) {
            // This branch runs only when new is non-null, because the identity check above already
            // returned for two nulls.
            return (new!!.getInt(
                MediaBrowser.EXTRA_PAGE,
                -1
            ) == -1 && new.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1) == -1)
        } else if (new == null) {
            return (old.getInt(
                MediaBrowser.EXTRA_PAGE,
                -1
            ) == -1 && old.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1) == -1)
        }
        return (old.getInt(MediaBrowser.EXTRA_PAGE, -1)
                == new.getInt(MediaBrowser.EXTRA_PAGE, -1) && old.getInt(
            MediaBrowser.EXTRA_PAGE_SIZE,
            -1
        ) == new.getInt(MediaBrowser.EXTRA_PAGE_SIZE, -1))
    }

    /**
     * Appends the simple class name, then '{' and the hex identity hash. Anonymous classes have an
     * empty simple name, so the name falls back to the text after the last dot of the binary name;
     * for example, "com.x.Outer$1" becomes "Outer$1".
     */
    @JvmStatic
    fun appendIdentity( obj: Any?,  sb: StringBuilder) {
        if (obj == null) {
            sb.append("null")
        } else {
            var name = obj.javaClass.simpleName
            if (name.length <= 0) {
                name = obj.javaClass.name
                var firstInner = name.lastIndexOf('.')
                if (firstInner > 0) {
                    name = name.substring(firstInner + 1)
                }
            }
            sb.append(name)
            sb.append('{').append(Integer.toHexString(System.identityHashCode(obj)))
        }
    }


    /**
     * Returns zero and positive values unchanged; any negative value throws
     * IllegalArgumentException with no message.
     */
    @JvmStatic
    fun requireNonNegative(resId: Int): Int {
        if (resId < 0) {
            throw IllegalArgumentException()
        }
        return resId
    }


    /**
     * Checks the runtime permission for this process first, then the app op mapped to it. Returns
     * PERMISSION_DENIED when the permission is denied or no package exists for the uid. Returns
     * PERMISSION_GRANTED when the permission has no app op or the op mode is MODE_ALLOWED, and -2
     * in every other case.
     */
    @JvmStatic
    fun checkAppOpPermission( context: Context,  permission: String): Int {
        val myPid = android.os.Process.myPid()
        val myUid = android.os.Process.myUid()
         var packageName = context.packageName
        if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED
        }
        val op = AppOpsManager.permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED
        // When the context reports no package name, the first package registered for this uid is
        // used instead.
        if (packageName == null) {
            val packages = context.packageManager.getPackagesForUid(myUid)
            if (packages == null || packages.size <= 0) {
                return PackageManager.PERMISSION_DENIED
            }
            packageName = packages[0]
        }
        val appOpsManager = context.getSystemService(AppOpsManager::class.java)
        // noteProxyOpNoThrow records the op for the package and reports a rejected op through its
        // returned mode instead of throwing.
        val mode = appOpsManager!!.noteProxyOpNoThrow(op, packageName)
        // -2: permission granted but denied by the app op
        return if (mode == AppOpsManager.MODE_ALLOWED) PackageManager.PERMISSION_GRANTED else -2
    }


    /**
     * Euclidean distance: the squares are summed in Float and widened to Double only for the
     * square root, so (0,0) to (3,4) gives 5.0.
     */
    @JvmStatic
    fun floatDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * Works like floatDistance, except the squared differences are summed as Int before being
     * widened.
     */
    @JvmStatic
    fun intDistance(x1: Int, y1: Int, x2: Int, y2: Int): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * Base64.DEFAULT uses the standard alphabet with padding and inserts line breaks in long
     * output; null input gives null.
     */
    @JvmStatic
    fun encodeBase64( toEncode: ByteArray?): String? {
        return if (toEncode == null) {
            null
        } else Base64.encodeToString(toEncode, Base64.DEFAULT)
    }

    /**
     * URL_SAFE replaces '+' and '/' with '-' and '_', and NO_WRAP leaves out line breaks so the
     * result fits in a URL or header.
     */
    @JvmStatic
    fun encodeBase64UrlSafe( toEncode: ByteArray?): String? {
        return if (toEncode == null) {
            null
        } else Base64.encodeToString(toEncode, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Returns the text after the last dot unless a '/' or '\\' comes after that dot. For example,
     * "dir.v2/readme" gives "" because the separator at index 6 follows the dot at 3, while
     * "a/b.tar.gz" gives "gz".
     */
    @JvmStatic
    fun getFileExtension( fileSpec: String?): String? {
        if (fileSpec == null) {
            return null
        }
        val i = Math.max(
            fileSpec.lastIndexOf('/'),
            fileSpec.lastIndexOf('\\')
        )
        var ext = fileSpec.lastIndexOf(".")
        if (i > ext) ext = -1
        return if (ext == -1) "" else fileSpec.substring(ext + 1)
    }


    /**
     * Returns the Java class for a KClass and swaps primitive types for their wrappers; for
     * example, Int::class yields java.lang.Integer rather than int. It reaches the Java class
     * through the Kotlin runtime's internal ClassBasedDeclarationContainer.
     */
    @JvmStatic
    fun <T : Any> KClass<T>.toBoxedClass(): Class<T> {
        return (this as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass.let {
            if (!it.isPrimitive) it as Class<T>
            else when (it.name) {
                "boolean" -> Boolean::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "int" -> Integer::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "char" -> Character::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "void" -> Void::class.java
                else -> it
            } as Class<T>
        }
    }

    /**
     * The min check runs first, so clamp(15, 0, 10) gives 10, and when min exceeds max, values
     * below min still come back as min.
     */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int {
        return when {
            value < min -> {
                min
            }
            value > max -> {
                max
            }
            else -> {
                value
            }
        }
    }

    /**
     * Rounds half away from zero: adding ±0.5 and then truncating toward zero turns 2.5 into 3 and
     * -2.5 into -3.
     */
    @JvmStatic
    fun roundToInt(f: Float): Int {
        return (f + if (f < 0) -0.5f else 0.5f).toInt()
    }

    /**
     * Plays [items] together on [set], preceded by an empty animator whose duration
     * is the longest start delay plus duration among the items.
     */
    @JvmStatic
    fun playAnimatorsTogether(set: AnimatorSet, items: MutableList<Animator>) {
        // For example, items with delay 100 and duration 300 plus delay 0 and duration 250 give a
        // maxDuration of 400.
        val count: Int = items.size
        var maxDuration: Long = 0
        for (i in 0 until count) {
            val animator: Animator = items[i]
            val duration = animator.startDelay + animator.duration
            maxDuration = Math.max(maxDuration, duration)
        }
        // Place an empty animator spanning the longest duration at index 0, then play everything together.
        val tickleAnimator : ValueAnimator = ValueAnimator.ofInt(0,0)
        tickleAnimator.duration = maxDuration
        // Inserting changes the caller's list, which afterwards holds the empty animator at index
        // 0.
        items.add(0, tickleAnimator)
        set.playTogether(items)
    }

    /**
     * Joins the elements with bare commas, with no spaces or brackets; an empty array appends
     * nothing.
     */
    @JvmStatic
    fun <T> appendArray( builder: StringBuilder,  values: Array<T>) {
        val arrayLength = values.size
        for (i in 0 until arrayLength) {
            if (i != 0) builder.append(",")
            builder.append(values[i].toString())
        }
    }



    /**
     * Wraps each key and each non-null value in quotes exactly as given, and writes null values as
     * a bare null. Entry order follows the HashMap's key iteration, and an empty map gives "{}".
     */
    @JvmStatic
    fun appendJsonMap(builder: StringBuilder, map: HashMap<String, String>) {
        builder.append("{")
        // This flag skips the comma before the first entry only.
        var delim = false
        for (key in map.keys) {
            if (delim) {
                builder.append(",")
            } else {
                delim = true
            }
            val value: String? = map[key]
            builder.append("\"").append(key).append("\":")
            if (value == null) {
                builder.append("null")
            } else {
                builder.append("\"").append(value).append("\"")
            }
        }
        builder.append("}")
    }

    /**
     * Rethrows [e] if it is a [VirtualMachineError], a [ThreadDeath] or a [LinkageError];
     * otherwise returns normally.
     */
    @JvmStatic
    fun rethrowFatal( e: Throwable) {
        if (e is VirtualMachineError) {
            // VM 崩溃，抛出
        } else if (e is ThreadDeath) {
        } else if (e is LinkageError) {
        } else {
            // Every other throwable returns here, so only the three fatal families reach the throw
            // below.
            return
        }
        throw e
    }
}
