/*
 * Turns the settings in an IValue into an implementation of the API interface. The constructor
 * checks the base URL and API class. create() then gets a configured OkHttpClient.Builder from
 * getBuilder(), builds the client and assembles Retrofit with it. Finally, initCacheControl()
 * registers that Retrofit with the shared cache factory when caching is on.
 */
package com.pelraren.networklib.domain.builder;

import com.pelraren.networklib.ContextManager;
import com.pelraren.networklib.PelraRenNetwork;
import com.pelraren.networklib.converter.PelrarenConverterFactory;
import com.pelraren.networklib.domain.IRequestComplete;
import com.pelraren.networklib.domain.api.IApi;
import com.pelraren.networklib.domain.baseurl.IBaseUrl;
import com.pelraren.networklib.domain.cache.interceptor.CacheForceInterceptorNoNet;
import com.pelraren.networklib.domain.cache.interceptor.CacheInterceptorOnNet;
import com.pelraren.networklib.domain.interceptor.InterceptorHelper;
import com.pelraren.networklib.exception.ExceptionFactory;
import com.pelraren.networklib.ssl.SSLManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkBuilder<ApiClass> implements INetworkBuilder<ApiClass>, IRequestComplete<ApiClass> {

    private static final String TAG = NetworkBuilder.class.getSimpleName();
    private static final String URL_EMPTY = "baseUrl is empty";
    private static final String API_EMPTY = "getApi is null";
    /**
     * Fallback size for setCacheConfig when IValue reports zero or less: 20 * 1024 * 1024 =
     * 20,971,520 bytes.
     */
    private static final int CACHE_SIZE = 20 * 1024 * 1024;

    private IValue value;
    private IApi.Get<ApiClass> iApi;
    private IBaseUrl.Get iBaseUrl;
    private OkHttpClient.Builder builder;
    /**
     * Created lazily by either addInterceptor overload and handed to InterceptorHelper at the end
     * of getBuilder().
     */
    private ArrayList<Interceptor> interceptors;


    public NetworkBuilder(IValue value, IApi.Get<ApiClass> iApi, IBaseUrl.Get iBaseUrl) {
        this.value = value;
        this.iApi = iApi;
        this.iBaseUrl = iBaseUrl;
        // The base URL and API class are checked at construction, before any client is built.
        checkRequiredParameters();
    }

    /**
     *参数检查
     */
    private void checkRequiredParameters() {
        ExceptionFactory.checkStringIsNotNull(iBaseUrl.getBaseUrl(), URL_EMPTY);
        ExceptionFactory.checkParameterIsNotNull(iApi.getApi(), API_EMPTY);
    }


    @Override
    public ApiClass create() {
        // getBuilder().build() runs on every call, so each create() yields a new OkHttpClient and
        // a new Retrofit instance.
        return create(getBuilder().build());
    }


    /**
     * 创建ApiClass
     * @param client
     * @return
     */
    private ApiClass create(OkHttpClient client){
        // Retrofit tries converter factories in the order they are added, so
        // PelrarenConverterFactory is asked first, then scalars, then the configured factory (Gson
        // when none was set).
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(iBaseUrl.getBaseUrl())
                .client(client)
                .addCallAdapterFactory(this.value.adapterFactory())
                .addConverterFactory(PelrarenConverterFactory.Companion.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(this.value.factory())
                .build();
       initCacheControl(retrofit);
        return  retrofit.create(iApi.getApi());
    }


    /**
     * 修改OkHttpClient配置
     */
    private void setBuilder(){
        // Copies the caller-supplied builder, which may be null; getBuilder() uses that null to
        // decide whether to build its own.
        this.builder = value.builder();
    }

    /**
     * 添加拦截器
     * @param interceptors
     */
    private void addInterceptor(ArrayList<Interceptor> interceptors){
        // An empty or null argument leaves the list as it is, apart from this lazy creation.
        if(this.interceptors == null){
            this.interceptors = new ArrayList<>();
        }

        if (interceptors != null && interceptors.size() > 0){
            this.interceptors.addAll(interceptors);
        }
    }

    /**
     * 添加可变参数拦截器
     * @param interceptors
     */
    private void addInterceptor(Interceptor ...interceptors){
        if(this.interceptors == null){
            this.interceptors = new ArrayList<>();
        }

        if (interceptors != null && interceptors.length > 0){
            this.interceptors.addAll(Arrays.asList(interceptors));
        }
    }


    @Override
    public OkHttpClient.Builder getBuilder() {
        setBuilder();
        // Only a null builder triggers the configuration below. A builder supplied through
        // setBuilder is returned as it is, without the timeout, SSL, interceptor, cache, redirect
        // or mock settings.
        if(builder == null){
            builder = new OkHttpClient.Builder()
                    .connectTimeout(value.connectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(value.readTimeout(), TimeUnit.MILLISECONDS);

            // Only when validity checking is off does the SSLManager socket factory replace
            // OkHttp's default.
            if(!value.isOpenSSLCheckValidity()){
                builder.sslSocketFactory(SSLManager.getSSLSocketFactory());
            }

            // Interceptors are collected in this order: caller-added ones, log, header, then the
            // no-network cache interceptor.
            addInterceptor(value.getInterceptors());
            //日志拦截器
            addInterceptor(value.getLogInterceptor());
            //头部信息
            addInterceptor(value.getHeaderInterceptor());
            //缓存拦截器
            if(ContextManager.INSTANCE.getContext() != null && value.isCacheEnable()){
                // The cache and both cache interceptors are added only when a context exists and
                // caching is enabled; otherwise the client has no Cache.
                setCacheConfig(builder);
                addInterceptor(new CacheForceInterceptorNoNet());
                // This one goes on the network-interceptor chain, unlike
                // CacheForceInterceptorNoNet, which joins the application list.
                InterceptorHelper.addNetworkInterceptors(builder,new CacheInterceptorOnNet());
            }

            // ValueHub's flag is false unless followRedirects(true) was called.
            builder.followRedirects(value.getFollowRedirects());

            //mock配置
            setMockConfig();
            //拦截器
            InterceptorHelper.addInterceptors(builder,this.interceptors);

        }

        return builder;
    }

    /**
     * 设置缓存目录和大小
     * @param builder
     */
    private void setCacheConfig(OkHttpClient.Builder builder) {
        // For example, a cache size of 0 becomes 20,971,520 bytes, while 5,000,000 is kept as it
        // is.
        int cacheSize = value.getCacheSize() > 0 ? value.getCacheSize() : CACHE_SIZE;
        // With no cache file set, the cache goes to httpCache under the context's cache directory;
        // getBuilder() only calls this method when a context exists.
        File cacheFile = value.getCacheFile() == null && ContextManager.INSTANCE.getContext() != null
                ? new File(ContextManager.INSTANCE.getContext().getCacheDir(),
                "httpCache") : value.getCacheFile();
       builder.cache(new Cache(cacheFile, cacheSize));
    }

    /**
     * 配置mock
     */
    private  void setMockConfig(){
      // The mock switch on the shared PelraRenNetwork cache factory is set from IValue only when
      // this class configures its own builder.
      PelraRenNetwork.INSTANCE.getCacheFactory().enableMock(value.isMockEnable());
    }

    /**
     * 初始化缓存机制
     * @param retrofit
     */
    private void initCacheControl(Retrofit retrofit){
        //当设置缓存时将retrofit存到缓存类中
        if(value.isCacheEnable()){
           // This depends only on isCacheEnable, not on a context, so Retrofit can be registered
           // even when getBuilder() added no HTTP cache.
           PelraRenNetwork.INSTANCE.getCacheFactory().addRetrofit(retrofit);
        }

    }
}
