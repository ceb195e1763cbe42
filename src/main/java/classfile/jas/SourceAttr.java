package classfile.jas;

//
// SourceFile attribute; ClassEnv keeps it but does not write it
//

class SourceAttr
{
CP name;

SourceAttr(String name) { this.name = new AsciiCP(name); }
}
