package PaymentClient.Command.proxy;

import com.brilatia.utility.configuration.ConfigException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;


import javax.net.ssl.SSLSocketFactory;

/**
 *  This class provides a factory for JSSE-based SSL socket factories,
 * trying various JSSE class structures until a suitable one is found.
 *
 */
public class SSLReflectionFactory {
    /**
     * Package prefixes tried in order, JDK 1.4 location first and then the legacy JSSE 1.0.3 one.
     * loadSSLPackageClass appends a simple class name to whichever one was found.
     */
    public static final String JDK_14_SSL_PACKAGE = "javax.net.ssl.";
    public static final String JSSE_103_SSL_PACKAGE = "com.sun.net.ssl.";
    public static final String SSL_CONTEXT_CLASS = "SSLContext";

    // The class to which the SSL context factory and the key/trust
    // manager factories belong.
    private Class m_contextClass;
    /**
     * Set together with m_contextClass in the constructor. It is never null afterwards because the
     * constructor throws if neither package loads. Every reflective class lookup here depends on
     * it.
     */
    private String m_sslPackage;


    /**
     *  Constructor accepts no arguments as we simply establish how
     * to instantiate a suitable SSL socket factory.
     *
     * @throws  ConfigException if the SSL classes for the factory are
     * unavailable in the environment.
     */
    public SSLReflectionFactory() throws ConfigException {

        // The javax.net.ssl location is preferred. The legacy path runs only when it is absent,
        // and that path also changes JVM-wide state: it registers a provider and sets a system
        // property.
        try {

            // Get the class for SSLContext 1.4
            m_contextClass = Class.forName(JDK_14_SSL_PACKAGE + SSL_CONTEXT_CLASS);
            m_sslPackage = JDK_14_SSL_PACKAGE;

        } catch (ClassNotFoundException e) {

            // Updated before each step, so the ConfigException names the step that failed:
            // locating SSLContext, registering the provider, or setting the handlers.
            String errorCtx = "";
            try {

                // This fails in JDK 1.2/1.3 with no JSSE, so let's try
                // another location for SSLContext
                errorCtx = "Cannot find SSLContext in classpath";
                m_contextClass = Class.forName(JSSE_103_SSL_PACKAGE + SSL_CONTEXT_CLASS);
                m_sslPackage = JSSE_103_SSL_PACKAGE;

                // we found it, so JSSE 1.0.3 must be present and we must
                // instantiate the JSSE provider

                errorCtx = "Cannot register JSSE security provider";
                // The provider is registered here so that the later SSLContext getInstance("TLS")
                // lookup finds a TLS implementation among the registered providers.
                Class jsseProvClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
                Provider jsseProv = (Provider) jsseProvClass.newInstance();
                Security.addProvider(jsseProv);

                // also register the protocol handlers
                errorCtx = "Cannot register JSSE protocol handlers";
                // This replaces any existing java.protocol.handler.pkgs value for the whole JVM
                // rather than appending to it.
                System.setProperty("java.protocol.handler.pkgs",
                                   "com.sun.net.ssl.internal.www.protocol");

            } catch (Exception e1) {
                // if we check for SSL at all, we expect it to be there
                // failure to load it here is fatal
                throw new ConfigException(errorCtx, e1);
            }
        }
    }


    /**
     *  Indicate whether the reflected SSL classes belong to the legacy
     * JSSE packages or to the JDK 1.4 base SSL packages.
     *
     * @return true if the JSSE packages are used, false otherwise.
     */
    public boolean usesJSSEPackages() {
        // Relies on m_sslPackage holding one of the two constants, which the constructor
        // guarantees.
        return m_sslPackage.equals(JSSE_103_SSL_PACKAGE);
    }


    /**
     *  This method obtains a new SSL socket factory instance that checks
     * the certificate of the remote SSL peer with the platform's default
     * trust manager.
     *
     * @return  a new SSL socket factory instance that checks certificates
     * with the platform's default trust manager.
     *
     * @throws  ConfigException if the factory cannot be created.
     */
    public SSLSocketFactory createSocketFactory()
        throws ConfigException {

        // Passes true, so the context gets the delegating trust manager built by
        // createTrustManager.
        return createSocketFactory(true);
    }


    /**
     *  This method creates an SSL socket factory of a specific type.
     * The factory may be instantiated with or without certificate checking
     * capability, according to the task to be undertaken.
     *
     * @param   explicitTrustManager true if the factory must be configured with
     * an explicit trust manager that delegates certificate checks to the
     * platform's default trust manager, or false if the SSL context must
     * select its default trust managers itself.
     *
     * @throws  ConfigException if the SSL socket factory cannot be created.
     */
    public SSLSocketFactory createSocketFactory(boolean explicitTrustManager)
        throws ConfigException {

        // The SSL context is obtained and initialised reflectively, so that
        // the same code works with either SSL package.
        try {

            // and get an SSL context that does all this secure stuff for us
            Object sslContext = createSSLContext(explicitTrustManager);

            // Now we get to obtain the SSL socket factory instance...
            Method create = m_contextClass.getDeclaredMethod("getSocketFactory",
                    new Class[]{});
            Object socketFactory = create.invoke(sslContext, new Object[]{});

            return (SSLSocketFactory) socketFactory;

        } catch (Exception e) {
            // errors are fatal, as without this factory the commands will
            // not work at all.
            throw new ConfigException("Cannot create SSLSocketFactory instance", e);
        }
    }


    /**
     *  Obtain a new SSL context instance from the reflected SSL package
     * and initialise it with the trust managers required.
     *
     * @param explicitTrustManager true iff the context instance must be given an
     * explicit trust manager backed by the platform's default trust manager,
     * or false otherwise.
     *
     * @throws Exception if the context cannot be obtained or initialised.
     *
     */
    private Object createSSLContext(boolean explicitTrustManager) throws Exception {

        Class[] getInstanceParams = new Class[]{String.class};
        Method getInstance = m_contextClass.getDeclaredMethod("getInstance",
                getInstanceParams);
        // The method is static, so the target is null. If no registered provider offers "TLS",
        // invoke throws and createSocketFactory wraps the failure in a ConfigException.
        Object sslContext = getInstance.invoke(null,
                new Object[]{"TLS"});

        // now we can initialise our SSL context
        Class keyManagerClass = loadSSLPackageClass("KeyManager");
        // This empty array is used only to derive the array type for the init signature. For key
        // managers, null is what is actually passed.
        Object keyManagerArray = Array.newInstance(keyManagerClass,
                0);
        Class trustManagerClass = loadSSLPackageClass("TrustManager");
        // One slot when a delegating trust manager is installed. Otherwise the empty array serves
        // only for its type.
        int trustManagerArraySize = explicitTrustManager ? 1 : 0;
        Object trustManagerArray = Array.newInstance(trustManagerClass,
                trustManagerArraySize);

        if (explicitTrustManager) {
            Array.set(trustManagerArray,
                    0,
                    createTrustManager());
        }

        // init is looked up by exact parameter types. The array classes must therefore come from
        // the reflected package's KeyManager and TrustManager, which are not the javax.net.ssl
        // ones when the legacy package is in use.
        Class[] initParamTypes = new Class[3];
        initParamTypes[0] = keyManagerArray.getClass();
        initParamTypes[1] = trustManagerArray.getClass();
        initParamTypes[2] = SecureRandom.class;
        Method initMethod =
                m_contextClass.getDeclaredMethod("init",
                initParamTypes);

        Object[] initArgs;

        // Null arguments make init use its defaults for key managers and the random source. In the
        // else branch, the trust managers are defaulted too.
        if (explicitTrustManager) {
            initArgs = new Object[]{
                        null, trustManagerArray, null};
        } else {
            initArgs = new Object[]{
                        null, null, null};
        }

        // PRNGs, key and trust managers will throw their little
        // tantrum soon enough..
        initMethod.invoke(sslContext,
                initArgs);

        return sslContext;
    }


    /**
     *  Create a TrustManager instance which checks SSL certificates with the
     * platform's default X509 trust manager.
     * @return An implementation of the TrustManager class from the specified SSL
     * package.
     */
    private Object createTrustManager() throws Exception {

        // The proxy implements both interfaces. This lets Array.set store it in the TrustManager
        // array and lets it be recognised as an X509 trust manager.
        Class[] trustManagerInterfaces = new Class[2];
        trustManagerInterfaces[0] = loadSSLPackageClass("TrustManager");
        trustManagerInterfaces[1] = loadSSLPackageClass("X509TrustManager");

        final Object defaultTrustManager =
                getDefaultX509TrustManager(trustManagerInterfaces[1]);

        InvocationHandler trustManagerProxy = new InvocationHandler() {

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    // Every call, including the certificate checks, goes straight to the default
                    // manager. Trust decisions are therefore exactly the platform default's.
                    return method.invoke(defaultTrustManager, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the original exception, such as a CertificateException. Otherwise
                    // the checked InvocationTargetException would reach callers as an
                    // UndeclaredThrowableException.
                    throw e.getTargetException();
                }
            }
        };

        // Uses the loader of the reflected TrustManager interface, which can see both interfaces.
        return (Proxy.newProxyInstance(trustManagerInterfaces[0].getClassLoader(),
                trustManagerInterfaces,
                trustManagerProxy));
    }


    /**
     *  Obtain the platform's default X509 trust manager from the reflected
     * SSL package.
     */
    private Object getDefaultX509TrustManager(Class x509TrustManagerClass) throws Exception {
        Class factoryClass = loadSSLPackageClass("TrustManagerFactory");
        Class[] stringParams = new Class[]{String.class};
        Object algorithm = factoryClass.getDeclaredMethod("getDefaultAlgorithm",
                new Class[]{}).invoke(null, new Object[]{});
        Object factory = factoryClass.getDeclaredMethod("getInstance",
                stringParams).invoke(null, new Object[]{algorithm});
        // A null key store makes the factory load its default trust store.
        factoryClass.getDeclaredMethod("init",
                new Class[]{KeyStore.class}).invoke(factory, new Object[]{null});
        Object[] managers = (Object[]) factoryClass.getDeclaredMethod("getTrustManagers",
                new Class[]{}).invoke(factory, new Object[]{});
        // Returns the first manager implementing the reflected X509TrustManager type. A null or
        // empty result falls through to the exception.
        for (int i = 0; managers != null && i < managers.length; i++) {
            if (x509TrustManagerClass.isInstance(managers[i])) {
                return managers[i];
            }
        }
        throw new GeneralSecurityException("No default X509TrustManager available");
    }


    /**
     *  Load a class from the reflected SSL package.
     * @param className The name of the class to be loaded.
     * @return The loaded class.
     */
    private Class loadSSLPackageClass(String className) throws ClassNotFoundException {
        // Construct the full class name
        return Class.forName(m_sslPackage + className);
    }

}
