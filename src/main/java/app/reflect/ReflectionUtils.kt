package app.reflect

import android.content.Context
import app.belvera.BelveRa
import java.lang.reflect.Method

object ReflectionUtils {
    /**
     * Returns the [Class] associated with the given `className`. Returns null on `ClassNotFoundException` or `Throwable` if anything goes wrong.
     */
    @JvmStatic
    fun classForName(className: String): Class<*>? {
        // When BelveRa.isTracked reports this class, every helper here returns null before any
        // reflection runs.
        if (BelveRa.isTracked(ReflectionUtils::class.java)) return null
        return try {
            // The expected miss is swallowed silently. Any other Throwable reaches the outer
            // catch, is reported to BelveRa and also becomes null, so callers cannot tell "not
            // found" from "failed".
            try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            BelveRa.report(t, ReflectionUtils::class.java)
            null
        }
    }

    /**
     * Returns the [Class] associated with the given `className` using the context's ClassLoader. Returns null on `ClassNotFoundException` or `Throwable` if anything goes wrong.
     */
    @JvmStatic
    fun loadClassFromContext(context: Context, className: String): Class<*>? {
        if (BelveRa.isTracked(ReflectionUtils::class.java)) return null
        return try {
            try {
                context.classLoader.loadClass(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            BelveRa.report(t, ReflectionUtils::class.java)
            null
        }
    }

    /**
     * Returns a declared [Method] given a `Class`, `methodName`, and argument `Class<*>`s. Returns null on `NoSuchMethodException` or `Throwable`
     */
    @JvmStatic
    fun getDeclaredMethodOrNull(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        if (BelveRa.isTracked(ReflectionUtils::class.java)) return null
        return try {
            try {
                // getDeclaredMethod sees methods of any visibility declared on clazz itself, but
                // not inherited ones.
                clazz.getDeclaredMethod(methodName, *args)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            BelveRa.report(t, ReflectionUtils::class.java)
            null
        }
    }

    /**
     * Returns a public [Method] or null. This is expected to be null in cases where no public method matches the given name and args.
     */
    @JvmStatic
    fun getMethodOrNull(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        if (BelveRa.isTracked(ReflectionUtils::class.java)) return null
        return try {
            try {
                // getMethod sees only public methods, including inherited ones.
                clazz.getMethod(methodName, *args)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            BelveRa.report(t, ReflectionUtils::class.java)
            null
        }
    }

    /**
     * Calls the given `method` on `obj` with the given `args`. Returns null if the method cannot be invoked, an error occurs, or if `obj` is not an instance of the given class.
     */
    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
        if (BelveRa.isTracked(ReflectionUtils::class.java)) return null
        return try {
            // A null obj is passed through as null, which is what static methods need. A
            // non-instance makes cast throw ClassCastException, which is reported through the
            // outer catch.
            val any = obj?.let { clazz.cast(it) }
            try {
                // IllegalAccessException and InvocationTargetException are swallowed unreported.
                // IllegalArgumentException from mismatched args is reported.
                method.invoke(any, *args)
            } catch (e: ReflectiveOperationException) {
                null
            }
        } catch (t: Throwable) {
            BelveRa.report(t, ReflectionUtils::class.java)
            null
        }
    }


}
