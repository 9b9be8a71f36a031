/*
 * Maps numeric template types to the paths of prompt template files. Java tasks use types 1 to 4,
 * KingScript tasks use 11 to 16, and 0 is the general QA template. fromType scans values() in
 * order and falls back to QA for any unknown type.
 */
package kd.bos.gptas.qa1;

/**
 * 提示词模板文件
 */
public enum PromptTemplateEnum {
    QA(0,"prompt/QA.md"),
    //java相关
    Java_CodeGen(1,"prompt/java/CodeGen.md"),
    Java_CommentGen(2,"prompt/java/CommentGen.md"),
    Java_CodeOptimize(3,"prompt/java/CodeOptimize.md"),
    Java_CodeExplain(4,"prompt/java/CodeExplain.md"),
    //KingScript相关
    KingScript_CodeGen(11,"prompt/kingscript/CodeGen.md"),
    KingScript_CommentGen(12,"prompt/kingscript/CommentGen.md"),
    KingScript_CodeOptimize(13,"prompt/kingscript/CodeOptimize.md"),
    KingScript_CodeExplain(14,"prompt/kingscript/CodeExplain.md"),
    KingScript_GeneralOp(15,"prompt/GeneralOp.md"),
    KingScript_OpKeyWord(16,"prompt/OpKeyWord.md"),
    ;

    PromptTemplateEnum(Integer type,String path) {
        this.type=type;
        this.path=path;
    }
    private Integer type;
    private String path;

    public Integer getType() {
        return type;
    }

    public String getPath(){
        return path;
    }

    public static PromptTemplateEnum fromType(Integer type){
        for (PromptTemplateEnum template:values()){
            // equals is called on the constant's own type, so a null argument matches nothing and
            // yields QA instead of throwing.
            if (template.getType().equals(type))return template;
        }
        return QA;
    }
}
