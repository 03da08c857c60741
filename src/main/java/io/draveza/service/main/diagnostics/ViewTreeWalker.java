/*
 * Walks a view hierarchy depth-first and passes every non-null descendant, but not the starting
 * group itself, to the visitor given to of(). Each child is visited before its own children.
 */
package io.draveza.service.main.diagnostics;

import android.view.View;
import android.view.ViewGroup;

/**
 * 뷰계층을 순회하며 각 뷰객체를 visitor에 넘기는 클래스
 *
 */
public class ViewTreeWalker {
    private final ViewVisitor visitor;

    private ViewTreeWalker(ViewVisitor visitor){
        this.visitor = visitor;
    }

    public static ViewTreeWalker of(ViewVisitor walker) {
        return new ViewTreeWalker(walker);
    }

    public void walk(ViewGroup viewportGroup) {
        if(viewportGroup != null){
            int children = viewportGroup.getChildCount();
            for(int i = 0; i < children; i++){
                View child = viewportGroup.getChildAt(i);

                if(child != null){
                    // Only NullPointerException is caught here, so any other exception from the
                    // visitor ends the whole walk.
                    try{
                        visitor.visit(child);
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    if (child instanceof ViewGroup) {
                        // Recursion depth matches the depth of the view hierarchy.
                        walk((ViewGroup) child);
                    }
                }
            }
        }
    }

    public interface ViewVisitor{
        void visit(View view);
    }

}
