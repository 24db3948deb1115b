/*
 * Keeps Corona and Unity function registrations in two lists, in call order and with duplicates
 * allowed, and clear empties both. The getters return read-only views of the live lists, so
 * functions registered later also show up in a list that was returned earlier.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.interfaces.platform.ICoronaFunc;
import com.dc.angry.api.interfaces.platform.IUnityFunc;
import com.dc.angry.api.service.helper.IPlatformFuncRegisterHelper;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ServiceProvider(IPlatformFuncRegisterHelper.class)
public class PlatformFuncRegisterHelper implements IPlatformFuncRegisterHelper {
  private List<ICoronaFunc> coronaFuncs = new ArrayList<>();
  private List<IUnityFunc> unityFuncs = new ArrayList<>();

  @Override
  public void clear() {
    coronaFuncs.clear();
    unityFuncs.clear();
  }

  @Override
  public void registerCoronaFunc(ICoronaFunc func) {
    coronaFuncs.add(func);
  }

  @Override
  public void registerUnityFunc(IUnityFunc func) {
    unityFuncs.add(func);
  }

  @Override
  public List<ICoronaFunc> getAllCoronaFunc() {
    return Collections.unmodifiableList(coronaFuncs);
  }

  @Override
  public List<IUnityFunc> getAllUnityFunc() {
    return Collections.unmodifiableList(unityFuncs);
  }
}
