/*
 * Holds the description of one texture: its name, whether it comes from a built-in image or a file
 * path, that path, and how texture coordinates outside the image wrap. Values are set only through
 * constructors and read back through getters, with the wrap mode reported as ClampToEdge whenever
 * it was passed as null.
 */
package com.alvaza.customFilter;

public final class TextureResource {
    public static final int TEXTURE_RES_TYPE_INTERNAL = 1;
    public static final int TEXTURE_RES_TYPE_PATH = 2;

    /**
     * This default is kept only by the one-argument constructor; the four-argument one overwrites
     * it with whatever int it is given, without checking it against the two constants.
     */
    private int resourceType = TEXTURE_RES_TYPE_INTERNAL;

    private String textureName;
    private String resourcePath;
    private TextureWarpMode warpMode = TextureWarpMode.ClampToEdge;

    /**
     * @param textureName 纹理名
     */
    public TextureResource(String textureName) {
        this.textureName = textureName;
    }

    /**
     * @param textureName 纹理名
     * @param resPath     纹理文件
     */
    public TextureResource(String textureName, String resPath) {
        this(textureName, TEXTURE_RES_TYPE_PATH, resPath, TextureWarpMode.ClampToEdge);
    }

    /**
     * @param textureName 纹理名
     * @param resType     纹理资源类型：<br/>
     *                    TEXTURE_RES_TYPE_INTERNAL-内置图片 <br/>
     *                    TEXTURE_RES_TYPE_PATH-指定路径 <br/>
     * @param resPath     纹理资源路径
     * @param warpMode    图片wrap模式
     */
    public TextureResource(String textureName, int resType, String resPath, TextureWarpMode warpMode) {
        this.textureName = textureName;
        this.resourceType = resType;
        resourcePath = resPath;
        this.warpMode = warpMode;
    }

    public int getResourceType() {
        return resourceType;
    }

    public String getTextureName() {
        return textureName;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public TextureWarpMode getWarpMode() {
        // A null mode, such as one passed to the four-argument constructor, is reported as
        // ClampToEdge, so callers never receive null.
        if (null == warpMode) {
            return TextureWarpMode.ClampToEdge;
        }
        return warpMode;
    }

    public enum TextureWarpMode {
        /** 默认：（纹理坐标超出部分按1的ClampToEdge来处理） */
        ClampToEdge,
        /** 纹理坐标超出部分，数值按 N %1 来处理 */
        Repeat,
        /** 纹理坐标超出部分，数值按 (1 - abs(N %2 - 1))来处理 */
        MirroredRepeat
    }

}
