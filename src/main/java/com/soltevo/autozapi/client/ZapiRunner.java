/*
 * Runs typed and raw XML API calls against one ZapiTarget and returns the results as response
 * beans, raw XML responses, iterators or lists. For each typed call, the runner resolves its
 * invocation settings and asks the target's encoding to build an invocation. It then checks the
 * response status and closes the response before returning. Iteration and listing are handed to a
 * ZapiIteratorSupport that receives this runner, so paging requests run back through it with the
 * same settings. The with* methods never change a runner: each builds a new one that shares the
 * target and encoding context, with one new setting combined with the current defaults.
 */
package com.soltevo.autozapi.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.soltevo.autozapi.ApiExecutionException;
import com.soltevo.autozapi.marshal.ApiMarshallerFactory;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;
import com.soltevo.common.zapi.annotation.GetIterAPIRequest;
import com.soltevo.common.zapi.annotation.GetIterAPIResponse;
import com.soltevo.common.zapi.annotation.IterAPIRequest;
import com.soltevo.common.zapi.annotation.IterAPIResponse;
import com.soltevo.common.zapi.annotation.IterStartAPIRequest;
import com.soltevo.common.zapi.annotation.IterStartAPIResponse;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Source;

import net.jcip.annotations.Immutable;

/**
 * Every field is final and set once in the constructor chain. Different per-call settings come
 * from creating new runners, not from mutating this one.
 */
@Immutable
public class ZapiRunner {

    /**
     * Endpoint for every call. It also supplies the encoding, the type name and the URL.
     */
    private final ZapiTarget target;
    /**
     * Settings used by every call from this runner. The with* copies combine their single change
     * with this object.
     */
    private final ZapiInvocationSettings defaultSettings;
    private final ZapiIteratorSupport zapiIteratorSupport;
    private final EncodingContext encodingContext;

    /**
     * 
     * @param throttlingSemaphore
     *            a semaphore used to control the number of concurrent requests.
     *            Can be null in which case, no throttling is done.
     */
    ZapiRunner(ZapiTarget zapiTarget, Semaphore throttlingSemaphore) {
        // Only the sixth slot, the throttling semaphore, is filled; all other settings are null. A
        // fresh EncodingContext is built with no marshaller metadata.
        this(zapiTarget, new EncodingContext(), new ZapiInvocationSettings(
                null, null, null, null, null, throttlingSemaphore, null));
    }

    /**
     * Creates a runner whose encoding context uses the marshaller metadata
     * of the given factory.
     */
    public ZapiRunner(ZapiTarget zapiTarget,
                      ApiMarshallerFactory apiMarshallerFactory) {
        // The factory's marshaller metadata is handed to the encoding context, which later goes to
        // the target's encoding for every typed call.
        this(zapiTarget, new EncodingContext(apiMarshallerFactory.getMarshallerMetaData()));
    }

    /**
     * Creates a runner for the provided {@link ZapiTarget}.
     */
    @Deprecated
    public ZapiRunner(ZapiTarget zapiTarget, EncodingContext encodingContext) {
        // No semaphore is passed to the settings here, so this constructor sets no throttling
        // itself.
        this(zapiTarget, encodingContext, new ZapiInvocationSettings());
    }

    /**
     * Copy constructor for the with* methods: it keeps the target and encoding context and
     * replaces only the settings.
     */
    private ZapiRunner(ZapiRunner zapiRunner, ZapiInvocationSettings settings) {
        this(zapiRunner.target, zapiRunner.encodingContext, settings);
    }

    @VisibleForTesting
    ZapiRunner(ZapiTarget zapiTarget, EncodingContext encodingContext,
               ZapiInvocationSettings defaultSettings) {
        this.target = zapiTarget;
        this.encodingContext = encodingContext;
        this.defaultSettings = defaultSettings;
        // Each runner, copies included, gets its own iterator support instance.
        this.zapiIteratorSupport = new ZapiIteratorSupport();
    }

    /**
     * Passing null makes the call use the default settings unchanged.
     */
    public <S extends APIRequest<T>, T extends APIResponse<S>> T run(S zapiRequest) {
        return run(zapiRequest, null);
    }

    private <S extends APIRequest<T>, T extends APIResponse<S>> T run(
            S zapiRequest, ZapiInvocationSettings settings) {
        // Null means the defaults are used as they are; otherwise the given settings are combined
        // with the defaults by withDefaults.
        ZapiInvocationSettings invocationSettings = settings == null
                ? defaultSettings
                : settings.withDefaults(defaultSettings);
        ZapiInvocation<BeanZapiResponse<S, T>> zapiInvocation = createZapiInvocation(zapiRequest, invocationSettings);
        BeanZapiResponse<S, T> zapiResponse = null;
        T apiResponse;
        try {
            // Example: a FAILED response becomes an ApiExecutionException carrying its error code
            // and reason; only PASSED yields the response bean.
            zapiResponse = zapiInvocation.invoke();

            switch (zapiResponse.getStatus()) {
                case PASSED:
                    apiResponse = zapiResponse.getApiResponse();
                    break;
                case FAILED:
                    throw new ApiExecutionException(zapiResponse.getErrorCode(),
                            zapiResponse.getErrorReason());
                default:
                    // Any status other than PASSED or FAILED ends the call with an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException();
            }
        } finally {
            // Runs on every path, including when the switch throws, so the response is closed
            // before the result or exception leaves. If invoke itself throws, zapiResponse is
            // still null at this point.
            ZapiResponse.closeQuietly(zapiResponse);
        }

        return apiResponse;
    }

    @VisibleForTesting
    <S extends APIRequest<T>, T extends APIResponse<S>> ZapiInvocation<BeanZapiResponse<S, T>> createZapiInvocation(S zapiRequest, ZapiInvocationSettings settings) {
        // The target's encoding decides how the bean request is serialized and how the reply
        // becomes a BeanZapiResponse.
        return target.getEncoding().createZapiInvocation(target, zapiRequest, encodingContext, settings);
    }

    /**
     * Submits arbitrary XML to the API. No decoding of the response to
     * native java is done.
     */
    public RawXmlZapiResponse invoke(Source source) {
        // Uses the default settings. This method does not inspect the response status, so the
        // caller reads success or failure from the returned response.
        return new RawXmlZapiInvocation(target, defaultSettings, source).invoke();
    }

    /**
     * 
     * @see #invoke(Source)
     */
    public RawXmlZapiResponse invoke(XMLEventReader xmlEventReader) {
        return new RawXmlZapiInvocation(target, defaultSettings, xmlEventReader).invoke();
    }

    public String getTargetType() {
        return target.getType().getName();
    }

    public URL getUrl() {
        return target.getUrl();
    }

    /**
     * Passes null as the records-per-iteration count, leaving the batch size to
     * ZapiIteratorSupport.
     */
    public <R> CloseableIterator<R> iterate(IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest) {
        return iterate(iterStartAPIRequest, null);
    }

    public <R> CloseableIterator<R> iterate(
            IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest,
            Integer numberOfRecordsToRetrievePerIteration) {
        // Passing this runner means every page request uses this runner's settings, such as
        // vTunnel, timeouts and throttling.
        return zapiIteratorSupport.iterate(this, iterStartAPIRequest,
                numberOfRecordsToRetrievePerIteration);
    }

    public <R> Iterator<R> iterate(
            GetIterAPIRequest<? extends GetIterAPIResponse, R> getIterAPIRequest) {
        return zapiIteratorSupport.iterate(this, getIterAPIRequest);
    }

    public <R> Iterator<R> iterate(
            IterAPIRequest<? extends IterAPIResponse, R> iterAPIRequest) {
        return zapiIteratorSupport.iterate(this, iterAPIRequest);
    }

    public <R> List<R> list(
            IterStartAPIRequest<? extends IterStartAPIResponse, R> iterStartAPIRequest) {
        // The listing is built by ZapiIteratorSupport through this runner, so it uses the same
        // settings as a single run call.
        return zapiIteratorSupport.list(this, iterStartAPIRequest);
    }

    public <R> List<R> list(IterAPIRequest<? extends IterAPIResponse, R> iterAPIRequest) {
        return zapiIteratorSupport.list(this, iterAPIRequest);
    }

    public <R> List<R> list(
            GetIterAPIRequest<? extends GetIterAPIResponse, R> getIterAPIRequest) {
        return zapiIteratorSupport.list(this, getIterAPIRequest);
    }

    /**
     * Does the same thing as {@link #withVTunnel(String)}.
     */
    public ZapiRunner withVFiler(String vFiler) {
        // withVFiler and withVServer both fill the same vTunnel slot, so the last one called
        // decides the value.
        return withVTunnel(vFiler);
    }

    /**
     * Does the same thing as {@link #withVTunnel(String)}.
     */
    public ZapiRunner withVServer(String vServer) {
        return withVTunnel(vServer);
    }

    /**
     * Creates a copy of this runner that uses the specified vTunnel.
     */
    public ZapiRunner withVTunnel(String vTunnel) {
        // The new settings hold only the vTunnel. withDefaults combines them with the current
        // defaults, which carry anything set by earlier with* calls or the constructor.
        return new ZapiRunner(this, new ZapiInvocationSettings(vTunnel, null,
                null, null, null, null, null).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the specified connection timeout.
     */
    public ZapiRunner withConnectTimeout(int timeout) {
        // The timeout is boxed into the second slot. Every other slot is null and is combined with
        // the current defaults by withDefaults.
        return new ZapiRunner(this, new ZapiInvocationSettings(null,
                timeout, null, null, null, null, null).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the specified read timeout.
     */
    public ZapiRunner withReadTimeout(int timeout) {
        // Same pattern as withConnectTimeout, with the timeout in the third slot.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null,
                timeout, null, null, null, null).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the specified client
     * application name.
     */
    public ZapiRunner withApplicationName(String appName) {
        // The application name goes in the fourth slot; the rest comes from the current defaults.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null,
            null, appName, null, null, null).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the supplied intent.
     */
    public ZapiRunner withIntent(String intent) {
        // The intent goes in the fifth slot; the rest comes from the current defaults.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, intent, null, null).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the supplied request properties.
     */
    public ZapiRunner withRequestProperties(Map<String, String> requestProperties) {
        // Whether these properties replace or merge with properties set earlier is decided by
        // withDefaults.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, null, null, requestProperties).withDefaults(defaultSettings));
    }

    /**
     * Creates a copy of this runner that uses the supplied request property.
     */
    public ZapiRunner withRequestProperty(String name, String value) {
        // Guava's ImmutableMap.of throws a NullPointerException if the name or value is null.
        return new ZapiRunner(this, new ZapiInvocationSettings(null, null, null, null, null, null, ImmutableMap.of(name, value)).withDefaults(defaultSettings));
    }
}
