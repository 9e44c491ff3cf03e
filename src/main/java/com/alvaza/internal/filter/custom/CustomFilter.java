/*
 * Holds one custom shader filter and flattens it for the engine. It stores the source, name,
 * duration, both shader texts, named vertex attributes, named uniforms of four kinds, texture
 * names and texture resources. Setters return this so calls can chain, and marshall packs the
 * fields into a byte array. All uniforms share one insertion-ordered map keyed by name, so setting
 * a name again with another kind replaces the earlier value. The typed getters return null or 0
 * when the stored value is of another kind. Repeat flags sit in a separate map that only the
 * UniformValue[] setter writes.
 */
package com.alvaza.internal.filter.custom;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;
import com.alvaza.internal.editor.modal.ShaderFilter;
import com.alvaza.internal.editor.parcel.ParcelWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 自定义着色器滤镜，由引擎通过{@link #marshall()}读取
 */
public class CustomFilter implements ShaderFilter {

    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private int sourceType;
    private String sourcePath;
    private String name;
    private float duration;
    private String vertexShader;
    private String fragmentShader;
    /**
     * Insertion order is kept because it is the order marshall writes.
     */
    private final Map<String, float[]> attributes = new LinkedHashMap<String, float[]>();
    /**
     * Holds Matrix4f, float[], Integer or UniformValue[] values only, one per name.
     */
    private final Map<String, Object> uniforms = new LinkedHashMap<String, Object>();
    /**
     * A flag outlives a later setUniform of another kind under the same name, but marshall reads
     * it only for UniformValue[] entries.
     */
    private final Map<String, Boolean> uniformRepeats = new HashMap<String, Boolean>();
    /**
     * marshall does not write these; it writes only textureResources.
     */
    private String[] textureNames;
    private TextureResource[] textureResources;

    public CustomFilter() {
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @param type 1:文件或asset路径
     * @param path 资源路径
     */
    public void setSource(int type, String path) {
        sourceType = type;
        sourcePath = path;
    }

    @Override
    public ShaderFilter setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ShaderFilter setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public ShaderFilter setVertexShader(String shader) {
        vertexShader = shader;
        return this;
    }

    @Override
    public String getVertexShader() {
        return vertexShader;
    }

    @Override
    public ShaderFilter setFragmentShader(String shader) {
        fragmentShader = shader;
        return this;
    }

    @Override
    public String getFragmentShader() {
        return fragmentShader;
    }

    @Override
    public ShaderFilter setAttribute(String name, float[] values) {
        attributes.put(name, values);
        return this;
    }

    @Override
    public float[] getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public ShaderFilter setUniform(String name, Matrix4f matrix) {
        uniforms.put(name, matrix);
        return this;
    }

    @Override
    public Matrix4f getMat4Uniform(String name) {
        // Null both when the name is unset and when it holds another kind.
        Object value = uniforms.get(name);
        return value instanceof Matrix4f ? (Matrix4f) value : null;
    }

    @Override
    public ShaderFilter setUniform(String name, float[] values) {
        uniforms.put(name, values);
        return this;
    }

    @Override
    public float[] getFloatArrayUniform(String name) {
        Object value = uniforms.get(name);
        return value instanceof float[] ? (float[]) value : null;
    }

    @Override
    public ShaderFilter setUniform(String name, int value) {
        uniforms.put(name, value);
        return this;
    }

    @Override
    public int getIntegerUniform(String name) {
        Object value = uniforms.get(name);
        // Returns 0 both for an unset name and for another kind, so 0 cannot be told apart from
        // "not set".
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Override
    public ShaderFilter setUniform(String name, UniformValue[] values) {
        // The overload without a flag stores repeat as false.
        return setUniform(name, values, false);
    }

    @Override
    public ShaderFilter setUniform(String name, UniformValue[] values, boolean repeat) {
        uniforms.put(name, values);
        uniformRepeats.put(name, repeat);
        return this;
    }

    @Override
    public UniformValue[] getUniformValues(String name) {
        Object value = uniforms.get(name);
        return value instanceof UniformValue[] ? (UniformValue[]) value : null;
    }

    @Override
    public boolean getUniformValuesRepeat(String name) {
        Boolean repeat = uniformRepeats.get(name);
        // False when the name was never given a UniformValue array.
        return repeat != null && repeat;
    }

    @Override
    public ShaderFilter setTextureNames(String[] textureNames) {
        this.textureNames = textureNames;
        return this;
    }

    @Override
    public String[] getTextureNames() {
        return textureNames;
    }

    @Override
    public ShaderFilter setTextureResources(TextureResource[] textures) {
        textureResources = textures;
        return this;
    }

    @Override
    public TextureResource[] getTextureResources() {
        return textureResources;
    }

    @Override
    public byte[] marshall() {
        // The writer goes back through recycle only after marshall has produced the bytes.
        ParcelWriter writer = ParcelWriter.obtain();
        // Fixed header order: id, source type, source path, name, duration, vertex shader,
        // fragment shader; a reader must follow the same order.
        writer.writeInt(id).writeInt(sourceType).writeString(sourcePath).writeString(name)
                .writeFloat(duration).writeString(vertexShader).writeString(fragmentShader);
        // The count comes first, then one name and float array per attribute.
        writer.writeInt(attributes.size());
        for (Map.Entry<String, float[]> entry : attributes.entrySet()) {
            writer.writeString(entry.getKey()).writeFloatArray(entry.getValue());
        }
        writer.writeInt(uniforms.size());
        for (Map.Entry<String, Object> entry : uniforms.entrySet()) {
            // Each uniform is written as its name, a kind tag (0 matrix, 1 float array, 2 int, 3
            // value array), then its data.
            writer.writeString(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Matrix4f) {
                writer.writeInt(0).writeFloatArray(((Matrix4f) value).getArray());
            } else if (value instanceof float[]) {
                writer.writeInt(1).writeFloatArray((float[]) value);
            } else if (value instanceof Integer) {
                writer.writeInt(2).writeInt((Integer) value);
            } else {
                // Anything that is not one of the first three kinds is cast to UniformValue[];
                // this holds because the setters store only those four kinds.
                writer.writeInt(3).writeInt(((UniformValue[]) value).length)
                        .writeBoolean(getUniformValuesRepeat(entry.getKey()));
                // Each value: its timeline range, interpolation, then an int (2) or a float[] (1).
                for (UniformValue uniformValue : (UniformValue[]) value) {
                    writer.writeInt(uniformValue.getTimelineFrom()).writeInt(uniformValue.getTimelineTo())
                            .writeInt(uniformValue.getInterpolation().ordinal());
                    // The inner tags reuse the outer codes: 2 for an int, 1 for a float array.
                    if (uniformValue.getValue() instanceof Integer) {
                        writer.writeInt(2).writeInt(uniformValue.getIntegerValue());
                    } else {
                        writer.writeInt(1).writeFloatArray(uniformValue.getFloatArrayValue());
                    }
                }
            }
        }
        // A null resource array is written as a count of 0 with no entries.
        int textures = textureResources != null ? textureResources.length : 0;
        writer.writeInt(textures);
        for (int i = 0; i < textures; i++) {
            // Each texture is written as its name, its resource type and its path.
            writer.writeString(textureResources[i].getTextureName())
                    .writeInt(textureResources[i].getResourceType())
                    .writeString(textureResources[i].getResourcePath());
        }
        byte[] data = writer.marshall();
        writer.recycle();
        return data;
    }
}
