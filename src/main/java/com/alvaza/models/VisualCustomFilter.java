package com.alvaza.models;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ShaderFilter;

/**
 * 自定义滤镜
 * <br>
 * 具体定义一个自定义滤镜，需要依次调用此类方法设置其属性。
 * <pre>
 * {@code
 *
 * // 创建自定义滤镜
 * String vertexShaderStr = "attribute vec4 a_position; attribute vec2 a_textureCoordinates; uniform mat4 u_projectionMatrix; varying vec2 v_texCoordinate; void main() { v_texCoordinate = a_textureCoordinates; gl_Position = u_projectionMatrix * a_position; }";
 * String fragmentShaderStr = "precision mediump float; varying vec2 v_texCoordinate; uniform sampler2D input_image_texture; uniform float u_alpha; void main() { vec4 c = texture2D(input_image_texture, v_texCoordinate); c.rgb*=u_alpha; c.rgb+=0.5*(1.0-u_alpha); gl_FragColor = c; }";
 *
 * VisualCustomFilter filter = new VisualCustomFilter().setVertexShader(vertexShaderStr).setFragmentShader(fragmentShaderStr)
 *                         .setDuration(3).setAttribute("a_position", SCREEN).setAttribute("a_textureCoordinates", SQUARE)
 *                         .setUniform("u_projectionMatrix", new float[]{1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f})
 *                         .setUniform("u_alpha", 1.0f).setTextureNames(new String[]{"input_image_texture"}).setTextureResources(new TextureResource[]{new TextureResource().setBitmap(BitmapFactory.decodeFile(pathFile))});
 * }
 * </pre>
 *
 * @see TextureResource
 */
public final class VisualCustomFilter {
    /**
     * Every property lives in this ShaderFilter. The setters forward to it and return this, so
     * calls can be chained as in the example above.
     */
    private ShaderFilter shaderFilter;

    /**
     * 构造一个空对象
     */
    public VisualCustomFilter() {
        // Each instance wraps the ShaderFilter returned by createCustomFilter at construction, and
        // the field is never reassigned afterwards.
        shaderFilter = EnhanceVideoEditor.createCustomFilter();
    }

    /**
     * 获取滤镜的唯一ID。
     * 一次性使用，不要永久使用或外传
     *
     * @return 滤镜ID
     */
    public int getId() {
        // The ID is read from the wrapped ShaderFilter on each call.
        return shaderFilter.getId();
    }

    /**
     * 设置自定义滤镜名称
     *
     * @param name 滤镜名称
     * @return 当前对象
     */
    public VisualCustomFilter setName(String name) {
        shaderFilter.setName(name);
        return this;
    }

    /**
     * 获取自定义滤镜的子名称
     *
     * @return 自定义滤镜名称
     */
    public String getName() {
        return shaderFilter.getName();
    }

    /**
     * 设置滤镜作用的持续时间。<br>
     *
     * @param duration 单位s
     * @return 当前对象
     */
    public VisualCustomFilter setDuration(float duration) {
        shaderFilter.setDuration(duration);
        return this;
    }

    /**
     * 获取滤镜作用的持续时间
     *
     * @return 单位s
     */
    public float getDuration() {
        return shaderFilter.getDuration();
    }

    /**
     * 设置滤镜顶点着色器。<p>
     *
     * @param vertexShader 滤镜顶点着色器
     * @return 当前对象
     */
    public VisualCustomFilter setVertexShader(String vertexShader) {
        shaderFilter.setVertexShader(vertexShader);
        return this;
    }

    /**
     * 获取滤镜顶点着色器
     *
     * @return 表示顶点着色器
     */
    public String getVertexShader() {
        return shaderFilter.getVertexShader();
    }

    /**
     * 设置滤镜像素着色器。<p>
     *
     * @param fragmentShader 滤镜像素着色器
     * @return 当前对象
     */
    public VisualCustomFilter setFragmentShader(String fragmentShader) {
        shaderFilter.setFragmentShader(fragmentShader);
        return this;
    }

    /**
     * This returns whatever the wrapped filter holds, as last passed to setFragmentShader.
     */
    public String getFragmentShader() {
        return shaderFilter.getFragmentShader();
    }

    /**
     * 设置attribute参数。
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setAttribute(String paramName, float[] value) {
        // Attribute values are plain float arrays handed on as given, like SCREEN and SQUARE in
        // the class example.
        shaderFilter.setAttribute(paramName, value);
        return this;
    }

    /**
     * 获取Attribute参数
     *
     * @param paramName 参数名
     * @return 参数值
     */
    public float[] getAttribute(String paramName) {
        return shaderFilter.getAttribute(paramName);
    }

    /**
     * 设置Mat4 uniform参数
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, Matrix4f value) {
        // Mat4 values have their own overload and getter, separate from the float[] path used for
        // float and vec uniforms.
        shaderFilter.setUniform(paramName, value);
        return this;
    }

    /**
     * uniform mat4
     *
     * @param paramName 参数名
     * @return mat4值
     */
    public Matrix4f getMat4Uniform(String paramName) {
        return shaderFilter.getMat4Uniform(paramName);
    }

    /**
     * 设置float uniform参数。
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, float value) {
        // A single float is passed on as a one-element array, e.g. setUniform("u_alpha", 1.0f)
        // becomes {1.0f}. It therefore takes the same path as vec uniforms and reads back through
        // getFloatArrayUniform.
        return setUniform(paramName, new float[]{value});
    }

    /**
     * uniform float或uniform vec
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, float[] value) {
        shaderFilter.setUniform(paramName, value);
        return this;
    }

    /**
     * uniform float或uniform vec
     *
     * @param paramName 参数名
     * @return 参数值
     */
    public float[] getFloatArrayUniform(String paramName) {
        return shaderFilter.getFloatArrayUniform(paramName);
    }

    /**
     * 设置Integer或Boolean uniform参数。<br>
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, int value) {
        // Boolean uniforms also go through this int overload.
        shaderFilter.setUniform(paramName, value);
        return this;
    }

    /**
     * uniform int或uniform boolean
     *
     * @param paramName 参数名
     * @return 参数值
     */
    public int getIntegerUniform(String paramName) {
        return shaderFilter.getIntegerUniform(paramName);
    }

    /**
     * 设置uniform参数。
     *
     * @param paramName 参数名
     * @param value     参数值
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, UniformValue[] value) {
        // animate defaults to false here, so only the first valid value takes effect and the value
        // does not change over time.
        return setUniform(paramName, value, false);
    }

    /**
     * 设置uniform参数。
     *
     * @param paramName 参数名
     * @param value     参数值
     * @param animate   是否动态化：<code>true</code>:动态化，参数随时间动态变化。
     *                  <code>false<code/>：此参数仅第一个有效值起作用,参数不随时间动态变化。
     *                  当此参数是mat4时，该值是UniformValue数组 ,如uniform mat4 na[2]表示需要 UniformValue [32]大小
     *                  如果是一个参数uniform mat4 na 则表示需要 UniformValue [16]大小
     * @return 当前对象
     */
    public VisualCustomFilter setUniform(String paramName, UniformValue[] value, boolean animate) {
        // Arrays for mat4 uniforms are sized at 16 values per matrix, e.g. uniform mat4 m[3] needs
        // 48 UniformValue entries.
        shaderFilter.setUniform(paramName, value, animate);
        return this;
    }

    /**
     * 获取uniform参数数组
     *
     * @param paramName 参数名
     * @return uniform参数数组
     */
    public UniformValue[] getUniformValues(String paramName) {
        return shaderFilter.getUniformValues(paramName);
    }

    /**
     * 设置着色器贴图的名字。
     * <!--
     * 表示需要和TextureResource 按顺序对应。
     * -->
     *
     * @param textureNames 纹理名数组
     * @return 当前对象
     */
    public VisualCustomFilter setTextureNames(String[] textureNames) {
        // Names pair with the resources from setTextureResources by position, so reordering one
        // array without the other puts textures under the wrong sampler names.
        shaderFilter.setTextureNames(textureNames);
        return this;
    }

    /**
     * 获取纹理名
     *
     * @return 纹理名数组
     */
    public String[] getTextureNames() {
        return shaderFilter.getTextureNames();
    }

    /**
     * 设置着色器贴图,贴图位置是按setTextureNames顺序
     * <br>
     * 注意： 这里的图片需要自行管理释放。需在滤镜使用完后释放其占用的内存。
     *
     * @param textures 贴图
     * @return 当前对象
     */
    public VisualCustomFilter setTextureResources(TextureResource[] textures) {
        shaderFilter.setTextureResources(textures);
        return this;
    }

    /**
     * 获取贴图
     *
     * @return 贴图<br>
     * </br>
     */
    public TextureResource[] getTextureResources() {
        return shaderFilter.getTextureResources();
    }

    /**
     * This returns the wrapped ShaderFilter itself, so changes made on it show through every
     * getter of this class.
     */
    public ShaderFilter getFilterInternl() {
        return shaderFilter;
    }
}
