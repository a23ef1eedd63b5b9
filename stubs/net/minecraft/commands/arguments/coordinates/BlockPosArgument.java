// Stand-in for Minecraft's BlockPosArgument: three block coordinates, '~' relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() { // blockPos
        return new BlockPosArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Unlike Minecraft, local '^' coordinates are not accepted.
        boolean relX = relative(reader);
        int x = offset(reader, relX);
        expectSpace(reader, start);
        boolean relY = relative(reader);
        int y = offset(reader, relY);
        expectSpace(reader, start);
        boolean relZ = relative(reader);
        int z = offset(reader, relZ);
        return new Coordinates(relX, x, relY, y, relZ, z);
    }

    private static boolean relative(StringReader reader) {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            return true;
        }
        return false;
    }

    private static int offset(StringReader reader, boolean relative) throws CommandSyntaxException {
        return relative && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readInt();
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
        }
        reader.skip();
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> ctx, String name) { // getBlockPos
        return ctx.getArgument(name, Coordinates.class).resolve(ctx.getSource().getPosition());
    }
}
