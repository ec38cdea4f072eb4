// Stand-in for Minecraft's AttributeMap: not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

/** An entity's attribute instances, made from its type's supplier. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        for (Map.Entry<Holder<Attribute>, Double> e : supplier.baseValues().entrySet()) {
            AttributeInstance instance = new AttributeInstance(e.getKey());
            instance.setBaseValue(e.getValue());
            attributes.put(e.getKey(), instance);
        }
    }

    @Nullable
    private static String nameOf(Holder<Attribute> attribute) {
        return attribute.unwrapKey().map(k -> k.identifier().toString()).orElse(null);
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // An attribute the map lacks gives its default value in this stub, unlike Minecraft, which
        // throws an IllegalArgumentException.
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    /** Base values and permanent modifiers, one child per attribute name. */
    public void save(ValueOutput output) {
        for (AttributeInstance instance : attributes.values()) {
            String name = nameOf(instance.getAttribute());
            if (name == null) continue;
            ValueOutput child = output.child(name);
            child.putDouble("base", instance.getBaseValue());
            int i = 0;
            for (AttributeModifier m : instance.getPermanentModifiers()) {
                ValueOutput mod = child.child("modifier" + i++);
                mod.putString("id", m.id().toString());
                mod.putDouble("amount", m.amount());
                mod.putString("operation", m.operation().name());
            }
            child.putInt("modifiers", i);
        }
    }

    public void load(ValueInput input) {
        for (AttributeInstance instance : attributes.values()) {
            String name = nameOf(instance.getAttribute());
            if (name == null) continue;
            ValueInput child = input.childOrEmpty(name);
            instance.setBaseValue(child.getDoubleOr("base", instance.getBaseValue()));
            int count = child.getIntOr("modifiers", 0);
            for (int i = 0; i < count; i++) {
                ValueInput mod = child.childOrEmpty("modifier" + i);
                Identifier id = Identifier.tryParse(mod.getStringOr("id", ""));
                if (id == null) continue;
                instance.addOrReplacePermanentModifier(new AttributeModifier(id, mod.getDoubleOr("amount", 0.0),
                        AttributeModifier.Operation.valueOf(mod.getStringOr("operation", "ADD_VALUE"))));
            }
        }
    }
}
