package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

/**
 * ツールタイプ
 */
public enum ToolType {
    /** メディア選択 */
    Media,

    /** アンドゥ */
    Undo,

    /** リドゥ */
    Redo,

    /** ポインタ */
    Pointer,

    /** お絵描き */
    Pen,

    /** その他 */
    Option
}
