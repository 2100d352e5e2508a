package wj.utils;

//游戏需要实现的接口，由WJUtils.getInstance().getInterface()返回
public interface WJUtilsInterface {

    //更多游戏对话框已打开
    public void moregameDialogOpened();
}
