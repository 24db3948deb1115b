/*
 * Declares how values cross to and from the engine as strings. toString encodes a ToEngineData,
 * which is an object paired with its IType and a PassType. toValue parses a string back into a
 * value of a given IType.
 */
package com.dc.angry.cross.processor.api;

public interface IDataConverter{
  interface ITransformer<Input,Output> {
    Output transform(Input input);
  }

  enum PassType{
    AUTO,REFERENCE,BEAN;
  }

  class ToEngineData{
    public Object obj;
    public IType type;
    /**
     * Defaults to AUTO unless the three-argument constructor or a caller sets it.
     */
    public PassType passType=PassType.AUTO;

    public ToEngineData(IType c,Object data){
      obj=data;
      type=c;
    }

    /**
     * Wraps a plain class as a non-generic IType, so it carries no type arguments.
     */
    public ToEngineData(Class<?> c,Object data){
      obj=data;
      type=IType.from(c);
    }

    public ToEngineData(Class<?> c,Object data,PassType passType){
      obj=data;
      type=IType.from(c);
      this.passType=passType;
    }
  }

  String toString(ToEngineData data);

  Object toValue(IType type, String value);
}
