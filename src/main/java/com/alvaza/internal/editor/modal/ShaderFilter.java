package com.alvaza.internal.editor.modal;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;

/**
 * Custom texture filter.
 *
 */
public interface ShaderFilter {
	
	/**
	 * Identifier of this filter. This interface declares no setter for it, so implementations
	 * decide how it is set.
	 */
	int getId();
	
	/**
	 * Set the filter name.
	 *
	 * @param name The name of this filter.
	 * @return ShaderFilter self
	 */
	ShaderFilter setName(String name);
	
	/**
	 * Gets the filter name.
	 */
	String getName();
	
	/**
	 * Set the total playback time after the configuration takes effect.
	 *
	 * @param duration playback time
	 * @return ShaderFilter self
	 */
	ShaderFilter setDuration(float duration);
	
	/**
	 * Gets the total playback time.
	 */
	float getDuration();
	
	/**
	 * Set the vertex shader for the filter.
	 */
	ShaderFilter setVertexShader(String shader);
	
	/**
	 * Gets the vertex shader of the filter.
	 */
	String getVertexShader();
	
	/**
	 * Set the fragment shader for the filter.
	 */
	ShaderFilter setFragmentShader(String shader);
	
	/**
	 * Gets the fragment shader of the filter.
	 */
	String getFragmentShader();
	
	/**
	 * Sets an input attribute for the shaders.
	 *
	 * @param name   attribute name
	 * @param values the value of the attribute
	 */
	ShaderFilter setAttribute(String name, float[] values);
	
	/**
	 * Returns the float[] value of the specified attribute.
	 *
	 * @param name attribute name
	 * @return the value of the attribute
	 */
	float[] getAttribute(String name);
	
	/**
	 * Set uniform variable(Mat4) for the shaders.
	 */
	ShaderFilter setUniform(String name, Matrix4f matrix);
	
	/**
	 * Returns the mat4 value of the specified uniform variable.
	 *
	 * @return Matrix4f
	 */
	Matrix4f getMat4Uniform(String name);
	
	/**
	 * Set uniform variable(float[]) for the shaders.
	 */
	ShaderFilter setUniform(String name, float[] values);
	
	/**
	 * Returns the float[] value of the specified uniform variable.
	 */
	float[] getFloatArrayUniform(String name);
	
	/**
	 * Set uniform variable(int) for the shaders.
	 */
	ShaderFilter setUniform(String name, int value);
	
	/**
	 * Returns the integer value of the specified uniform variable.
	 */
	int getIntegerUniform(String name);
	
	/**
	 * Set uniform variable(UniformValue[]) for the shaders.
	 */
	ShaderFilter setUniform(String name, UniformValue[] values);
	
	/**
	 * Set uniform variable(UniformValue[]) for the shaders.
	 *
	 * @param repeat is repeat
	 */
	ShaderFilter setUniform(String name, UniformValue[] values, boolean repeat);
	
	/**
	 * Returns the UniformValue[] value of the specified uniform variable.
	 */
	UniformValue[] getUniformValues(String name);
	
	/**
	 * Returns the UniformValue[] repeat value of the specified uniform variable.
	 */
	boolean getUniformValuesRepeat(String name);
	
	/**
	 * Specify the name of the texture resource needed for this filter.
	 */
	ShaderFilter setTextureNames(String[] textureNames);
	
	/**
	 * Returns the names of all used texture resources for this filter.
	 */
	String[] getTextureNames();
	
	/**
	 * Set texture resources needed for this filter.
	 */
	ShaderFilter setTextureResources(TextureResource[] textures);
	
	/**
	 * Return all texture resources used for this filter.
	 */
	TextureResource[] getTextureResources();
	
	/**
	 * Returns this filter as a byte array in a format the implementation defines. The setters
	 * above return the filter itself, so a configuration can be chained before this call.
	 */
	byte[] marshall();
}
