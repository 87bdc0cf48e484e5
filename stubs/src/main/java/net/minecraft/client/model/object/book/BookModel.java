// Stand-in for Minecraft's BookModel: the enchanting-table book model posed by open and page-flip amounts.
package net.minecraft.client.model.object.book;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

public class BookModel extends Model<BookModel.State> {
    public BookModel(ModelPart root) { super(root); }

    public record State(float animationPos, float pageFlip1, float pageFlip2, float open) {
        public static State forAnimation(float animationPos, float pageFlip1, float pageFlip2, float open) {
            return new State(animationPos, pageFlip1, pageFlip2, open);
        }
    }
}
