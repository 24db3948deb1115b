/*
 * Lets an engine call methods on Java objects that it holds as numeric references. invoke takes a
 * reference and looks up the stored object and its IType in ProcessorDelegate. It finds the method
 * by name through TypeMetadataManager, converts the engine's string arguments into typed Java
 * values, and calls the method through reflection. Interceptor hooks run before and after the
 * call, and the result is converted back to a string for the engine. unRef drops one reference,
 * and onStart arranges for all references to be released when Android reports OnDestroy.
 */
package com.dc.angry.cross;

import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.cross.ano.ReturnReference;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IType;
import com.dc.angry.cross.processor.bean.TypeMetadataManager;
import com.dc.angry.cross.processor.impl.ProcessorDelegate;
import com.dc.angry.utils.common.TypeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

@ServiceProvider(ICrossService.class)
class CrossServiceImpl implements ICrossService {
    @FindService
    IInvokerInterceptHelper invokeHelper;
    @FindService
    IAndroidService mAndroidService;

    @Override
    public String invoke(long ref, String methodName, String[] args) throws Throwable {
        // The reference number is the key ProcessorDelegate uses to store the object together with
        // the IType it was exported under.
        IDataConverter.ToEngineData data = ProcessorDelegate.Instance.get(ref);

        // The method is resolved by name on the raw class of the referenced object's type.
        Method method = TypeMetadataManager.Instance.getTypeMetadata(data.type.getRawType()).getMethod(methodName);

        return _invoke(data, method, args);
    }

    /**
     * Needs mAndroidService to be injected first. Once registered, an OnDestroy event releases
     * every object that ProcessorDelegate is holding for the engine.
     */
    void onStart() {
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnDestroy, env -> {
            ProcessorDelegate.Instance.release();
        });
    }

    @Override
    public void unRef(long ref) {
        ProcessorDelegate.Instance.unRef(ref);
    }

    private String _invoke(IDataConverter.ToEngineData data, Method method, String[] args) throws Throwable {
        IType[] methodITypes = getMethodITypes(data, method);

        // The params array is sized by the Java parameter count, not by args. For example, a
        // three-parameter method called with two strings leaves params[2] null, and any strings
        // beyond the parameter count are ignored.
        Object[] params = new Object[methodITypes.length];
        for (int i = 0; i < methodITypes.length; i++) {
            if (i <= args.length - 1) {
                // Each string is parsed into the parameter's IType, and generic parameters have
                // already been resolved against the receiver's type.
                params[i] = ProcessorDelegate.Instance.toValue(methodITypes[i], args[i]);
            } else {
                //call java from engine,the optional args of java should be null but not exception.
                break;
            }
        }

        IInvokeHandler.InvokeContext invokeContext = new IInvokeHandler.InvokeContext(
                method, data.obj, params
        );

        // Setting delegateObject lets the interceptor hooks reach the converter.
        invokeContext.delegateObject = ProcessorDelegate.Instance;

        // Each hook runs only when an IInvokerInterceptHelper was injected. The before-hook runs
        // before the reflective call, which reads object and params back from the context.
        if (invokeHelper != null) invokeHelper.handleInfoBeforeInvoke(invokeContext);

        try {
            invokeContext.returnValue = method.invoke(invokeContext.object, invokeContext.params);
        } catch (InvocationTargetException e) {
            // The method's own throwable is stored in the context rather than thrown right away.
            // This lets the after-hook see it, and whatever the context still holds after that
            // hook is what gets thrown.
            invokeContext.exception = e.getTargetException() != null ? e.getTargetException() : e;
        }

        if (invokeHelper != null) invokeHelper.handleInfoAfterInvoke(invokeContext);

        if (invokeContext.exception != null) {
            throw invokeContext.exception;
        }

        // A void method sends null back to the engine.
        if (method.getReturnType().equals(Void.TYPE)) {
            return null;
        }

        // The generic return type is resolved against the receiver's type. For example, if the
        // receiver is exported as List<String>, get's return type E becomes String.
        IType retType = IType.from(method.getGenericReturnType(), data.type);
        IDataConverter.ToEngineData retData = new IDataConverter.ToEngineData(retType, invokeContext.returnValue);

        ReturnReference ref = method.getAnnotation(ReturnReference.class);

        if (ref != null) {
            // A non-empty ReturnReference value replaces the declared return type with the class
            // that ReturnReference.Helper computes from the call's params, and sets the pass type
            // to AUTO.
            if (!"".equals(ref.value())) {
                retData.type = IType.from(ReturnReference.Helper.handle(ref, invokeContext.params));

                //exports return auto
                retData.passType = IDataConverter.PassType.AUTO;
            }

            return ProcessorDelegate.Instance.toString(retData);
        } else {
            return ProcessorDelegate.Instance.toString(retData);
        }
    }

    /**
     * Resolves each declared generic parameter type against the receiver's IType, so type
     * variables bind to the receiver's actual type arguments.
     */
    private IType[] getMethodITypes(IDataConverter.ToEngineData data, Method method) {
        Type[] types = method.getGenericParameterTypes();
        IType[] itypes = new IType[types.length];
        for (int i = 0; i < types.length; i++) {
            itypes[i] = IType.from(types[i], data.type);
        }
        return itypes;
    }

    @Override
    public void setEngine(IEnginePlatform platform) {
        ProcessorDelegate.Instance.setEngine(platform);
    }

    @Override
    public String getObjNameByRef(long ref) {
        IDataConverter.ToEngineData data = ProcessorDelegate.Instance.get(ref);
        // An unknown reference, or one whose object is null, yields an empty name.
        if (data == null || data.obj == null) return "";

        return TypeUtil.getTypeName(data.obj.getClass());
    }
}
