/*
 * Holds one parsed class file and the CGraphs built for its methods, then rebuilds the class in
 * classfile.jas form. Graphs are registered with addCGraph and found by method through a linear
 * search. genCode should run after all graphs are added, because it emits only the IndexCGA graphs
 * present at that time. It copies the class name, superclass, interfaces, access flags,
 * inner-class table and fields with their constant values. Then each graph emits its method into
 * NewClass, with curCGraph and BCO.m_options set for that method first.
 */
package genclass;

import CGraph.CGraph;

import bco.BCO;

import classfile.jas.AsciiCP;
import classfile.jas.ClassCP;
import classfile.jas.ClassEnv;
import classfile.jas.ConstAttr;
import classfile.jas.DoubleCP;
import classfile.jas.FloatCP;
import classfile.jas.InnerClassesEntry;
import classfile.jas.IntegerCP;
import classfile.jas.LongCP;
import classfile.jas.StringCP;
import classfile.jas.Var;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.classfile.ConstantValueAttr;
import com.sun.javawand.classfile.Field;
import com.sun.javawand.classfile.InnerClassesAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.classfile.Trash;

import java.util.Enumeration;
import java.util.Vector;

import options.ClassFileOptions;

/**
 * target class
 */
public class GenClass
{
  /**
   * base class file
   */
  public ClassFile OldClass;
  /**
   * target class
   */
  public ClassEnv NewClass;
  /**
   * The graph genCode is emitting at the moment; afterwards it still holds the last graph emitted.
   */
  public CGraph curCGraph;

  //! Vector of all CFGs (create from methods)
  CGraph CGraphArr[];
  /**
   * Number of filled slots in CGraphArr; the slots from this index on are unused.
   */
  int IndexCGA;
  //! Vector of all fields
  Vector Fields;

  public GenClass(ClassFile oldclass)
  {
    OldClass = oldclass;
    CGraphArr = new CGraph[16];
    IndexCGA = 0;
    Fields = new Vector();
  }

  public final int getCGraphsCount() { return IndexCGA; }

  public final CGraph getCGraph(int index) { return CGraphArr[index]; }

  public final ClassFile getClassFile() { return OldClass; }

  /**
   * cp_index must name a member reference, whose name and descriptor select the method; the result
   * is null if the class declares no such method.
   */
  public final CGraph getCGraph_CP(int cp_index){
    ConstantPool cp = OldClass.getConstantPool();
    Method etalon =
      OldClass.getMethod(cp.getRefName(cp_index), cp.getRefDescriptor(cp_index));
    if(etalon == null)
      return null;
    return getCGraph(etalon);
  }
  public final CGraph getCGraph(String name, String descriptor){
    return getCGraph(OldClass.getMethod(name, descriptor));
  }
  /**
   * Linear search; the first graph added for a method wins. A null m_info (a method the class
   * does not declare) finds none.
   */
  public final CGraph getCGraph(Method m_info){
    for(int i=0; i<IndexCGA; i++){
      CGraph tmp = CGraphArr[i];
      if(tmp.getMethodInfo().equals(m_info))
        return tmp;
    }
    return null;
  }
  /**
   * Looks the method up by name, passing a null descriptor to getMethod.
   */
  public final CGraph getCGraph(String name){return getCGraph(name, null);}

  public final void addCGraph(CGraph cg){
    // The capacity doubles when the array is full: adding a 17th graph to 16 slots grows the array
    // to 32 and copies the old entries.
    while(IndexCGA >= CGraphArr.length){
      CGraph newcg[] = new CGraph[CGraphArr.length * 2];
      for(int i=0; i<CGraphArr.length; i++)
        newcg[i] = CGraphArr[i];
      CGraphArr = newcg;
    }
    CGraphArr[IndexCGA] = cg;
    IndexCGA++;
  }

  public final ClassEnv genCode()
  {
    NewClass = new ClassEnv();

    NewClass.setClass(new ClassCP(OldClass.getName()));

    ClassFileBase super_class = OldClass.getSuperClass();
    // A class with no superclass gets none in the output either.
    if(super_class == null)
      NewClass.setSuperClass(null);
    else
      NewClass.setSuperClass(new ClassCP(super_class.getName()));

    Enumeration interfaces = OldClass.getInterfaces();
    while (interfaces.hasMoreElements())
    {
      NewClass.addInterface(new ClassCP(
        ((ClassFileBase)interfaces.nextElement()).getName()
          ));
    }

    // Access flags are 16 bits in the class file, so narrowing them to short keeps them intact.
    NewClass.setClassAccess((short)Trash.getAccess(OldClass));

    InnerClassesAttr innerClasses = OldClass.getInnerClassAttr();
    if (innerClasses!=null)
    {
      classfile.jas.InnerClassesAttr inClasses =
        new classfile.jas.InnerClassesAttr();
      Enumeration classes = innerClasses.getClasses();
      while (classes.hasMoreElements())
      {
        InnerClassesAttr.ClassesEntry classesEntry =
          (InnerClassesAttr.ClassesEntry)classes.nextElement();
        String innerClass = classesEntry.getInnerClass().getName();
        ClassFileBase outerClass = classesEntry.getOuterClass();
        String innerName = classesEntry.getInnerName();
        // The outer class and the inner name may be absent, and they then become null in the
        // entry.
        InnerClassesEntry inClassesEntry = new InnerClassesEntry(
          new ClassCP(innerClass),
          (outerClass != null)?new ClassCP(outerClass.getName()):null,
          (innerName != null)?new AsciiCP(innerName):null,
          Trash.getAccess(classesEntry));
        inClasses.addEntry(inClassesEntry);
      }
      NewClass.setInnerClasses(inClasses);
    }

    Enumeration fields = OldClass.getFields();
    while(fields.hasMoreElements())
    {
      Field field = (Field)fields.nextElement();
      ConstAttr value = null;
      ConstantValueAttr attr = field.getConstantValueAttr();
      // A field without a ConstantValue attribute gets a null value.
      if(attr != null)
      {
        Object obj = attr.getConstantValue();
        if(obj instanceof String)
          value = new ConstAttr(new StringCP((String)obj));
        else
        {
          // A non-String constant must be a Number. Only Integer, Float, Long and Double are
          // mapped, and any other Number throws.
          Number n = (Number)obj;
          if(n instanceof Integer)
            value = new ConstAttr(new IntegerCP(n.intValue()));
          else
            if(n instanceof Float)
              value = new ConstAttr(new FloatCP(n.floatValue()));
            else
              if(n instanceof Long)
                value = new ConstAttr(new LongCP(n.longValue()));
              else
                if(n instanceof Double)
                  value = new ConstAttr(new DoubleCP(n.doubleValue()));
                else
                  throw new RuntimeException("Unknown type of Constant = " + n);
        }
      }
      NewClass.addField(new Var(
        (short)Trash.getAccess(field),
        new AsciiCP(field.getName()),
        new AsciiCP(field.getDescriptor()),
        value
        ));
    }

    //!! set options for this class: those of the file being processed, as for the passes
    ClassFileOptions cfOptions = BCO.cfOptions;
    // Graphs are emitted in the order they were added.
    for (int i=0; i < IndexCGA; i++)
    {
      curCGraph = CGraphArr[i];
      //!! set options for this method
      BCO.m_options =
                cfOptions.getMethodOptions(curCGraph.getMethodInfo());
      curCGraph.genCode(NewClass, OldClass);
    }

    return NewClass;
  }
}
