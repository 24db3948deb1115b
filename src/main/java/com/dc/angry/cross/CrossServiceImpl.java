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
        // Methods are looked up by name only, on the raw type of the referenced object.
        IDataConverter.ToEngineData data = ProcessorDelegate.Instance.get(ref);

        Method method = TypeMetadataManager.Instance.getTypeMetadata(data.type.getRawType()).getMethod(methodName);

        return _invoke(data, method, args);
    }

    void onStart() {
        // All processor references are released when the Android lifecycle reports OnDestroy.
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnDestroy, env -> {
            ProcessorDelegate.Instance.release();
        });
    }

    @Override
    public void unRef(long ref) {
        ProcessorDelegate.Instance.unRef(ref);
    }

    /**
     * Converts the engine's string arguments to Java values, runs the method between the
     * interceptor hooks, and converts the result back to an engine string. A void method returns
     * null.
     */
    private String _invoke(IDataConverter.ToEngineData data, Method method, String[] args) throws Throwable {
        IType[] methodITypes = getMethodITypes(data, method);

        Object[] params = new Object[methodITypes.length];
        // The loop is bounded by the parameter count, so extra engine arguments are ignored.
        for (int i = 0; i < methodITypes.length; i++) {
            if (i <= args.length - 1) {
                String arg = args[i];
                params[i] = ProcessorDelegate.Instance.toValue(methodITypes[i], arg);
            } else {
                //call java from engine,the optional args of java should be null but not exception.
                break;
            }
        }

        IInvokeHandler.InvokeContext invokeContext = new IInvokeHandler.InvokeContext(
                method, data.obj, params
        );

        invokeContext.delegateObject = ProcessorDelegate.Instance;

        // invokeHelper may be absent, so both hooks are guarded.
        if (invokeHelper != null) invokeHelper.handleInfoBeforeInvoke(invokeContext);

        try {
            invokeContext.returnValue = method.invoke(invokeContext.object, invokeContext.params);
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped so the after hook and the caller see it.
            // Other reflection failures propagate at once and skip the after hook.
            invokeContext.exception = e.getTargetException() != null ? e.getTargetException() : e;
        }

        // The after hook runs even when the call threw, before the exception is rethrown.
        if (invokeHelper != null) invokeHelper.handleInfoAfterInvoke(invokeContext);

        if (invokeContext.exception != null) {
            throw invokeContext.exception;
        }

        if (method.getReturnType().equals(Void.TYPE)) {
            return null;
        }

        // The return type is resolved against the receiver's type, so a type variable maps to the
        // receiver's concrete argument.
        IType retType = IType.from(method.getGenericReturnType(), data.type);
        IDataConverter.ToEngineData retData = new IDataConverter.ToEngineData(retType, invokeContext.returnValue);

        ReturnReference ref = method.getAnnotation(ReturnReference.class);

        if (ref != null) {
            // An empty value keeps the declared return type. Otherwise the class named by the
            // annotation replaces it.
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
        // An unknown ref or a null object gives "".
        if (data == null || data.obj == null) return "";

        return TypeUtil.getTypeName(data.obj.getClass());
    }
}
