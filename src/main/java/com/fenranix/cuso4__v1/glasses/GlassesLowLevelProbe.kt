/*
 * Reaches into a CxrSession by reflection to find a client object and the media stream service it
 * holds, then tries that service's image-callback registration and reads its custom-view state.
 * run works in a fixed order: resolve classes by name, find the client and service fields by type,
 * read the client's current callback, register a probe callback, unregister it, re-register the
 * original, then query the view. Each step is wrapped in runCatching, so a failure appends a short
 * tag to a shared error buffer instead of stopping, and later steps still report what they can.
 * readView repeats only the lookup and the two view queries, without touching callbacks.
 */
package com.fenranix.cuso4__v1.glasses

import com.qualerix.cxr.session.CxrSession
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback
import java.lang.reflect.Field

/**
 * 低层诊断探针。
 *
 * 通过反射拿到当前 CxrSession 内部的 AIDL service，注册一次探针图像回调、解绑并恢复原回调，
 * 同时读取当前自定义视图的状态和数据。
 */
class GlassesLowLevelProbe(private val diag: GlassesDiag) {
    /**
     * Only the probe callback increments this, and it is never reset, so each Report carries the
     * total for every probe this instance has registered.
     */
    @Volatile
    private var probeImageCount = 0

    /**
     * Either field is null when its reflective call threw or returned a value of another type.
     */
    data class ViewSnapshot(val opened: Boolean?, val json: String?)

    /**
     * The Boolean? fields stay null when their step was skipped or threw, which keeps them
     * distinct from an explicit false returned by the service.
     */
    data class Report(
        val callbackClassPresent: Boolean,
        val serviceClassPresent: Boolean,
        val registerMethodPresent: Boolean,
        val serviceBound: Boolean,
        val registered: Boolean?,
        val unregistered: Boolean?,
        val restored: Boolean?,
        val viewOpened: Boolean?,
        val currentViewData: String?,
        val probeImageCount: Int,
        val error: String?
    ) {
        /**
         * Builds a one-line key=value form that leaves out currentViewData, e.g.
         * "callbackClass=true ... probeImages=0 error=methods=NoSuchMethodException".
         */
        fun summary(): String = buildString {
            append("callbackClass=").append(callbackClassPresent)
            append(" serviceClass=").append(serviceClassPresent)
            append(" registerMethod=").append(registerMethodPresent)
            append(" serviceBound=").append(serviceBound)
            append(" registered=").append(registered)
            append(" unregistered=").append(unregistered)
            append(" restored=").append(restored)
            append(" viewOpened=").append(viewOpened)
            append(" probeImages=").append(probeImageCount)
            if (error != null) append(" error=").append(error)
        }

        fun viewDataForReport(): String = currentViewData ?: "<null>"
    }

    fun run(session: CxrSession): Report {
        val callbackClass = runCatching { Class.forName(CALLBACK_CLASS) }.getOrNull()
        val serviceClass = runCatching { Class.forName(SERVICE_CLASS) }.getOrNull()
        // This only checks that a method with this name and one parameter exists; the Method that
        // is invoked is looked up later with exact types, so this flag can be true while that
        // lookup fails.
        val registerReflect = serviceClass?.methods?.firstOrNull {
            it.name == "registerImageCallback" && it.parameterTypes.size == 1
        }
        var registered: Boolean? = null
        var unregistered: Boolean? = null
        var restored: Boolean? = null
        var opened: Boolean? = null
        var viewData: String? = null
        var bound = false
        // Collects space-separated step tags, each the failing step plus the exception's simple
        // class name.
        val errors = StringBuilder()

        // Kept outside the lambda so the callback lookup below can reuse the client that was
        // found.
        var client: Any? = null
        // A null link anywhere in the session → client → service chain gives null with no tag;
        // only thrown exceptions are recorded.
        val service = runCatching {
            // 客户端与服务字段都按字段类型名反射查找
            val clientField = findFieldByTypeName(session.javaClass, CLIENT_CLASS)
            client = clientField?.get(session)
            val current = client
            val serviceField = current?.let { findFieldByTypeName(it.javaClass, SERVICE_CLASS) }
            serviceField?.get(current)
        }.getOrElse {
            errors.append("service=").append(it.javaClass.simpleName).append(' ')
            null
        }

        // All three are needed: the service is the call target, and the two classes drive method
        // lookup by exact parameter type.
        if (service != null && serviceClass != null && callbackClass != null) {
            // Records only whether the field value implements the service interface.
            bound = serviceClass.isInstance(service)
            val owner = client
            // Takes the first client field whose type is the callback interface or a subtype; this
            // is the value put back after the probe.
            val originalCallback = runCatching {
                owner?.let { findFieldAssignableTo(it.javaClass, callbackClass)?.get(it) }
            }.getOrElse {
                errors.append("original=").append(it.javaClass.simpleName).append(' ')
                null
            }
            // Subclasses the Stub so it can be passed to the service; it logs only the payload
            // size, never its contents.
            val callback = object : IImageStreamCallback.Stub() {
                override fun onImageReceived(data: ByteArray?) {
                    probeImageCount++
                    diag.log("PROBE", "low-level image callback: ${data?.size ?: 0} bytes")
                }

                override fun onImageError(code: Int, message: String?) {
                    diag.log("PROBE", "low-level image error: code=$code")
                }
            }

            val methods = runCatching {
                serviceClass.getMethod("registerImageCallback", callbackClass) to
                    serviceClass.getMethod("unregisterImageCallback", callbackClass)
            }.getOrElse {
                errors.append("methods=").append(it.javaClass.simpleName).append(' ')
                null
            }

            methods?.let { (registerMethod, unregisterMethod) ->
                if (originalCallback == null) {
                    errors.append("originalCallback=null ")
                } else {
                    registered = runCatching {
                        registerMethod.invoke(service, callback) as? Boolean
                    }.onFailure {
                        errors.append("register=").append(it.javaClass.simpleName).append(' ')
                    }.getOrNull()

                    // Unregister and restore run only after a confirmed true; null or false leaves
                    // the service untouched. Restore still runs if unregister threw.
                    if (registered == true) {
                        unregistered = runCatching {
                            unregisterMethod.invoke(service, callback) as? Boolean
                        }.onFailure {
                            errors.append("unregister=").append(it.javaClass.simpleName).append(' ')
                        }.getOrNull()
                        restored = runCatching {
                            registerMethod.invoke(service, originalCallback) as? Boolean
                        }.onFailure {
                            errors.append("restore=").append(it.javaClass.simpleName).append(' ')
                        }.getOrNull()
                    }
                }

                // The view queries run whenever both methods resolved, whatever the registration
                // outcome.
                opened = runCatching {
                    serviceClass.getMethod("isCustomViewOpened").invoke(service) as? Boolean
                }.onFailure {
                    errors.append("isOpen=").append(it.javaClass.simpleName).append(' ')
                }.getOrNull()

                viewData = runCatching {
                    serviceClass.getMethod("getCurrentCustomViewData").invoke(service) as? String
                }.onFailure {
                    errors.append("viewData=").append(it.javaClass.simpleName).append(' ')
                }.getOrNull()
            }
        } else if (service == null) {
            errors.append("serviceUnavailable ")
        }

        return Report(
            callbackClassPresent = callbackClass != null,
            serviceClassPresent = serviceClass != null,
            registerMethodPresent = registerReflect != null,
            serviceBound = bound,
            registered = registered,
            unregistered = unregistered,
            restored = restored,
            viewOpened = opened,
            currentViewData = viewData,
            probeImageCount = probeImageCount,
            error = errors.toString().trim().ifEmpty { null }
        )
    }

    /**
     * Instance wrappers that forward to the companion helpers.
     */
    private fun findFieldByTypeName(target: Class<*>, typeName: String): Field? =
        Companion.findFieldByTypeName(target, typeName)

    private fun findFieldAssignableTo(target: Class<*>, base: Class<*>): Field? =
        Companion.findFieldAssignableTo(target, base)

    companion object {
        const val SERVICE_CLASS =
            "com.qualerix.sprite.aiapp.externalapp.IMediaStreamService"
        const val CALLBACK_CLASS =
            "com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback"
        const val CLIENT_CLASS =
            "com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient"

        /** 被动读取当前自定义视图；找不到服务类或服务实例时返回 null。 */
        internal fun readView(session: CxrSession): ViewSnapshot? {
            val serviceClass = runCatching { Class.forName(SERVICE_CLASS) }.getOrNull() ?: return null
            // Unlike run, this records no errors, and opened or json may each be null inside a
            // returned snapshot.
            val service = runCatching {
                val client = findFieldByTypeName(session.javaClass, CLIENT_CLASS)?.get(session)
                client?.let { findFieldByTypeName(it.javaClass, SERVICE_CLASS)?.get(it) }
            }.getOrNull() ?: return null
            if (!serviceClass.isInstance(service)) return null

            val opened = runCatching {
                serviceClass.getMethod("isCustomViewOpened").invoke(service) as? Boolean
            }.getOrNull()
            val json = runCatching {
                serviceClass.getMethod("getCurrentCustomViewData").invoke(service) as? String
            }.getOrNull()
            return ViewSnapshot(opened, json)
        }

        // Walks from target up through its superclasses and returns the first declared field whose
        // type's name equals typeName exactly; subtypes do not match. A refused setAccessible is
        // ignored, so a later get may still throw.
        fun findFieldByTypeName(target: Class<*>, typeName: String): Field? {
            var current: Class<*>? = target
            while (current != null) {
                current.declaredFields.firstOrNull { it.type.name == typeName }?.let {
                    runCatching { it.isAccessible = true }
                    return it
                }
                current = current.superclass
            }
            return null
        }

        // Uses the same walk, but matches any field of type base or a subtype, so the first match
        // in the most derived class wins.
        fun findFieldAssignableTo(target: Class<*>, base: Class<*>): Field? {
            var current: Class<*>? = target
            while (current != null) {
                current.declaredFields.firstOrNull { base.isAssignableFrom(it.type) }?.let {
                    runCatching { it.isAccessible = true }
                    return it
                }
                current = current.superclass
            }
            return null
        }
    }
}
