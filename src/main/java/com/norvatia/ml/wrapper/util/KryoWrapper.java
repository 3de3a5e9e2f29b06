package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo serialization of models to files and bytes. Classes need no registration and no no-arg
 * constructor, shared references are kept, and fields added later (marked
 * VersionFieldSerializer.Since) read as their defaults from older data.
 */
public final class KryoWrapper {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.setDefaultSerializer(VersionFieldSerializer.class);
        kryo.addDefaultSerializer(DefaultMutableTreeNode.class, new TreeNodeSerializer());
        // An anonymous TreeMap subclass (filled in its initializer) has no (Comparator) constructor,
        // so it is read back as a plain TreeMap.
        kryo.addDefaultSerializer(TreeMap.class, new DefaultSerializers.TreeMapSerializer() {
            @Override
            protected TreeMap create(Kryo kryo, Input input, Class<? extends TreeMap> type, int size) {
                return super.create(kryo, input, type.isAnonymousClass() ? TreeMap.class : type, size);
            }
        });
        return kryo;
    });

    private KryoWrapper() {
    }

    /**
     * Writes the object to the file, creating its parent folders.
     */
    public static void objectToFile(String filePath, Object object) throws MLException {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try (Output output = new Output(new FileOutputStream(file))) {
            KRYO.get().writeObject(output, object);
        } catch (IOException e) {
            throw new MLException("Model cannot be written: " + filePath, e);
        }
    }

    /**
     * Reads the object from the file, or null when there is no such file.
     */
    public static <T> T fileToObject(String filePath, Class<T> type) throws MLException {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        try (Input input = new Input(new FileInputStream(file))) {
            return KRYO.get().readObject(input, type);
        } catch (IOException e) {
            throw new MLException("Model cannot be read: " + filePath, e);
        }
    }

    public static byte[] objectToBytes(Object object) {
        try (Output output = new Output(4096, -1)) {
            KRYO.get().writeObject(output, object);
            return output.toBytes();
        }
    }

    /**
     * Reads the object from the bytes, or null when there are none (as for a missing Redis field).
     */
    public static <T> T bytesToObject(byte[] bytes, Class<T> type) {
        if (bytes == null) {
            return null;
        }
        try (Input input = new Input(bytes)) {
            return KRYO.get().readObject(input, type);
        }
    }

    /**
     * Writes a tree node through its public API (user object, then children), so the JDK's tree
     * classes need no reflective access; parents are set again as the children are added.
     */
    private static final class TreeNodeSerializer extends Serializer<DefaultMutableTreeNode> {

        @Override
        public void write(Kryo kryo, Output output, DefaultMutableTreeNode node) {
            kryo.writeClassAndObject(output, node.getUserObject());
            output.writeBoolean(node.getAllowsChildren());
            output.writeInt(node.getChildCount(), true);
            for (int child = 0; child < node.getChildCount(); child++) {
                kryo.writeObject(output, node.getChildAt(child), this);
            }
        }

        @Override
        public DefaultMutableTreeNode read(Kryo kryo, Input input, Class<? extends DefaultMutableTreeNode> type) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode();
            kryo.reference(node);
            node.setUserObject(kryo.readClassAndObject(input));
            boolean allowsChildren = input.readBoolean();
            int children = input.readInt(true);
            for (int child = 0; child < children; child++) {
                node.add(kryo.readObject(input, DefaultMutableTreeNode.class, this));
            }
            node.setAllowsChildren(allowsChildren);
            return node;
        }
    }
}
