package com.jalratro.workbench;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test support: reads the SQL text that the program's sources hand to the database. The sources
 * are only parsed (javac's tree API, nothing is compiled); string expressions are evaluated
 * abstractly: literals, constants, concatenation, StringBuffer/StringBuilder appends, conditional
 * parts (kept apart per condition, so that "x ? a : b" and "if (x)" agree within one statement),
 * and literal arguments of the class's own helper methods. Parts that cannot be known (values from
 * records, other calls) are kept as holes, marked by {@link #HOLE_START} and {@link #HOLE_END}.
 */
public final class FirstCommitSql {
  public static final char HOLE_START = '\u0001';
  public static final char HOLE_END = '\u0002';
  private static final int CAP = 64;
  private static final String ARGUMENT = "@argument";

  /** One piece of SQL text found in the sources. */
  public static final class Statement {
    /** path below the source root and line, e.g. "security/waiter/SysUserWaiter.java:102". */
    public final String site;
    /** "sql" (prepare/execute), "compose" (ProvideHelper.composeSql), "table" (ResolveHelper table). */
    public final String kind;
    public final String text;
    /** true when parts come from arguments of a helper method, gathered over all its call sites. */
    public final boolean fromArguments;

    Statement(String site, String kind, String text, boolean fromArguments) {
      this.site = site;
      this.kind = kind;
      this.text = text;
      this.fromArguments = fromArguments;
    }

    public boolean hasHoles() {
      return text.indexOf(HOLE_START) >= 0;
    }

    @Override
    public String toString() {
      return site + " " + kind + " " + text.replace(HOLE_START, '«').replace(HOLE_END, '»');
    }
  }

  private static final class Alt {
    final Map<String, Boolean> asm;
    final String text;

    Alt(Map<String, Boolean> asm, String text) {
      this.asm = asm;
      this.text = text;
    }
  }

  private static final Set<String> SINKS = Set.of("prepare", "prepareStatement", "prepareCall",
      "executeQuery", "executeUpdate", "execute", "addBatch");

  private final Map<String, List<Alt>> constants = new HashMap<>();
  private final Map<String, Map<String, List<Alt>>> classFields = new HashMap<>();
  /** "Class.method/arity#index" -> argument values seen at call sites of the class's own methods. */
  private final Map<String, List<Alt>> arguments = new HashMap<>();
  private final Set<String> methods = new java.util.HashSet<>();
  private final Map<String, Statement> found = new LinkedHashMap<>();
  private boolean collecting;
  private String currentClass;
  private String currentFile;
  private CompilationUnitTree currentUnit;
  private SourcePositions positions;
  private Map<String, String> currentParameters = new HashMap<>();

  private FirstCommitSql() {
  }

  /** All SQL statements and resolver tables of the .java files below root. */
  public static List<Statement> scan(Path root) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(root)) {
      files = s.filter(p -> p.toString().endsWith(".java")).sorted().collect(Collectors.toList());
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    StandardJavaFileManager fm = compiler.getStandardFileManager(null, null, null);
    JavacTask task = (JavacTask) compiler.getTask(null, fm, d -> { }, List.of("-proc:none"), null,
        fm.getJavaFileObjectsFromPaths(files));
    List<CompilationUnitTree> units = new ArrayList<>();
    for (CompilationUnitTree u : task.parse()) {
      units.add(u);
    }
    FirstCommitSql x = new FirstCommitSql();
    x.positions = Trees.instance(task).getSourcePositions();
    for (int i = 0; i < 3; i++) {
      for (CompilationUnitTree u : units) {
        for (Tree t : u.getTypeDecls()) {
          if (t instanceof ClassTree) {
            x.collectFields((ClassTree) t);
          }
        }
      }
    }
    // first round learns the arguments of helper methods, the second one emits
    for (int round = 0; round < 3; round++) {
      x.collecting = round < 2;
      x.found.clear();
      for (CompilationUnitTree u : units) {
        x.currentUnit = u;
        x.currentFile = root.toAbsolutePath().relativize(Path.of(u.getSourceFile().toUri())).toString().replace('\\', '/');
        for (Tree t : u.getTypeDecls()) {
          if (t instanceof ClassTree) {
            x.walkClass((ClassTree) t, new HashMap<>(), Map.of());
          }
        }
      }
    }
    return new ArrayList<>(x.found.values());
  }

  // ---------------------------------------------------------------- values

  private static List<Alt> lit(String s) {
    return List.of(new Alt(Map.of(), s));
  }

  private static List<Alt> hole(Tree t) {
    return lit(HOLE_START + t.toString().replace('\n', ' ').replace('\r', ' ') + HOLE_END);
  }

  private static boolean isHole(List<Alt> v) {
    if (v.size() != 1) {
      return false;
    }
    String s = v.get(0).text;
    return s.length() > 1 && s.charAt(0) == HOLE_START && s.indexOf(HOLE_END) == s.length() - 1;
  }

  private static Map<String, Boolean> join(Map<String, Boolean> a, Map<String, Boolean> b) {
    if (a.isEmpty()) {
      return b;
    }
    if (b.isEmpty()) {
      return a;
    }
    Map<String, Boolean> r = new TreeMap<>(a);
    for (Map.Entry<String, Boolean> e : b.entrySet()) {
      Boolean old = r.put(e.getKey(), e.getValue());
      if (old != null && !old.equals(e.getValue())) {
        return null;
      }
    }
    return r;
  }

  private static List<Alt> concat(List<Alt> a, List<Alt> b) {
    Map<String, Alt> r = new LinkedHashMap<>();
    for (Alt x : a) {
      for (Alt y : b) {
        Map<String, Boolean> m = join(x.asm, y.asm);
        if (m != null && r.size() < CAP) {
          String t = x.text + y.text;
          r.putIfAbsent(m + t, new Alt(m, t));
        }
      }
    }
    return new ArrayList<>(r.values());
  }

  private static List<Alt> union(List<Alt> a, List<Alt> b) {
    if (a == null) {
      return b;
    }
    if (b == null || a == b) {
      return a;
    }
    Map<String, Alt> r = new LinkedHashMap<>();
    for (Alt x : a) {
      r.putIfAbsent(x.asm + x.text, x);
    }
    for (Alt y : b) {
      if (r.size() < CAP) {
        r.putIfAbsent(y.asm + y.text, y);
      }
    }
    return new ArrayList<>(r.values());
  }

  private static List<Alt> assume(List<Alt> v, String key, boolean value) {
    if (v == null) {
      return null;
    }
    List<Alt> r = new ArrayList<>();
    for (Alt x : v) {
      Map<String, Boolean> m = join(x.asm, Map.of(key, value));
      if (m != null) {
        r.add(new Alt(m, x.text));
      }
    }
    return r;
  }

  private static String condKey(ExpressionTree c, boolean[] negated) {
    while (c instanceof ParenthesizedTree) {
      c = ((ParenthesizedTree) c).getExpression();
    }
    if (c.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) {
      negated[0] = !negated[0];
      return condKey(((UnaryTree) c).getExpression(), negated);
    }
    return c.toString().replaceAll("\\s+", "");
  }

  // ---------------------------------------------------------------- fields and constants

  private void collectFields(ClassTree c) {
    String cn = c.getSimpleName().toString();
    Map<String, List<Alt>> m = classFields.computeIfAbsent(cn, k -> new HashMap<>());
    for (Tree member : c.getMembers()) {
      if (member instanceof VariableTree) {
        VariableTree v = (VariableTree) member;
        if (v.getInitializer() != null) {
          currentClass = cn;
          List<Alt> value = eval(v.getInitializer(), new HashMap<>());
          m.put(v.getName().toString(), value);
          constants.put(cn + "." + v.getName(), value);
        }
      } else if (member instanceof ClassTree) {
        collectFields((ClassTree) member);
      } else if (member instanceof MethodTree) {
        MethodTree mt = (MethodTree) member;
        methods.add(cn + "." + mt.getName() + "/" + mt.getParameters().size());
      }
    }
  }

  private List<Alt> lookup(String name, Map<String, List<Alt>> env) {
    if (env.containsKey(name)) {
      return env.get(name);
    }
    String p = currentParameters.get(name);
    if (p != null && arguments.containsKey(p)) {
      // values gathered from every call site: not correlated with the other parts of a statement
      return assume(arguments.get(p), ARGUMENT, true);
    }
    Map<String, List<Alt>> m = classFields.get(currentClass);
    if (m != null && m.containsKey(name)) {
      return m.get(name);
    }
    return null;
  }

  // ---------------------------------------------------------------- expressions

  private List<Alt> eval(ExpressionTree e, Map<String, List<Alt>> env) {
    switch (e.getKind()) {
      case STRING_LITERAL:
        return lit((String) ((LiteralTree) e).getValue());
      case CHAR_LITERAL:
      case INT_LITERAL:
      case LONG_LITERAL:
        return lit(String.valueOf(((LiteralTree) e).getValue()));
      case PARENTHESIZED:
        return eval(((ParenthesizedTree) e).getExpression(), env);
      case TYPE_CAST:
        return eval(((TypeCastTree) e).getExpression(), env);
      case PLUS: {
        BinaryTree b = (BinaryTree) e;
        List<Alt> l = eval(b.getLeftOperand(), env);
        List<Alt> r = eval(b.getRightOperand(), env);
        if (isHole(l) && isHole(r)) {
          return hole(e);
        }
        return concat(l, r);
      }
      case CONDITIONAL_EXPRESSION: {
        ConditionalExpressionTree c = (ConditionalExpressionTree) e;
        boolean[] neg = {false};
        String key = condKey(c.getCondition(), neg);
        return union(assume(eval(c.getTrueExpression(), env), key, !neg[0]),
            assume(eval(c.getFalseExpression(), env), key, neg[0]));
      }
      case IDENTIFIER: {
        List<Alt> v = lookup(((IdentifierTree) e).getName().toString(), env);
        return v != null ? v : hole(e);
      }
      case ARRAY_ACCESS: {
        ExpressionTree a = ((com.sun.source.tree.ArrayAccessTree) e).getExpression();
        if (a instanceof IdentifierTree) {
          List<Alt> v = lookup(((IdentifierTree) a).getName().toString(), env);
          if (v != null && !isHole(v)) {
            return v;
          }
        }
        return hole(e);
      }
      case MEMBER_SELECT: {
        MemberSelectTree m = (MemberSelectTree) e;
        String k = m.getExpression().toString();
        k = k.substring(k.lastIndexOf('.') + 1) + "." + m.getIdentifier();
        List<Alt> v = constants.get(k);
        return v != null ? v : hole(e);
      }
      case NEW_CLASS: {
        NewClassTree n = (NewClassTree) e;
        String id = n.getIdentifier().toString();
        if (id.equals("StringBuffer") || id.equals("StringBuilder") || id.equals("String")) {
          if (n.getArguments().isEmpty()) {
            return lit("");
          }
          if (n.getArguments().size() == 1) {
            List<Alt> v = eval(n.getArguments().get(0), env);
            if (v.size() == 1 && v.get(0).text.matches("\\d+")) {
              return lit("");
            }
            return v;
          }
        }
        return hole(e);
      }
      case NEW_ARRAY: {
        NewArrayTree n = (NewArrayTree) e;
        List<Alt> r = new ArrayList<>();
        if (n.getInitializers() == null) {
          return hole(e);
        }
        for (ExpressionTree i : n.getInitializers()) {
          r = union(r, eval(i, env));
        }
        return r;
      }
      case METHOD_INVOCATION: {
        MethodInvocationTree mi = (MethodInvocationTree) e;
        if (mi.getMethodSelect() instanceof MemberSelectTree) {
          MemberSelectTree ms = (MemberSelectTree) mi.getMethodSelect();
          String name = ms.getIdentifier().toString();
          ExpressionTree receiver = ms.getExpression();
          List<? extends ExpressionTree> args = mi.getArguments();
          switch (name) {
            case "append":
            case "concat":
              if (args.size() == 1) {
                return concat(eval(receiver, env), eval(args.get(0), env));
              }
              break;
            case "toString":
            case "trim":
              if (args.isEmpty()) {
                return eval(receiver, env);
              }
              break;
            case "valueOf":
              if (receiver.toString().equals("String") && args.size() == 1) {
                return eval(args.get(0), env);
              }
              break;
            case "insert":
              if (args.size() == 2 && args.get(0).toString().equals("0")) {
                return concat(eval(args.get(1), env), eval(receiver, env));
              }
              break;
            case "replace":
            case "replaceAll":
              if (args.size() == 2 && args.get(0) instanceof LiteralTree && args.get(1) instanceof LiteralTree
                  && ((LiteralTree) args.get(0)).getValue() instanceof String) {
                String f = (String) ((LiteralTree) args.get(0)).getValue();
                String t = (String) ((LiteralTree) args.get(1)).getValue();
                List<Alt> r = new ArrayList<>();
                for (Alt x : eval(receiver, env)) {
                  r.add(new Alt(x.asm, name.equals("replace") ? x.text.replace(f, t) : x.text.replaceAll(f, t)));
                }
                return r;
              }
              break;
            case "deleteCharAt": {
              List<Alt> r = new ArrayList<>();
              for (Alt x : eval(receiver, env)) {
                r.add(new Alt(x.asm, x.text.isEmpty() ? x.text : x.text.substring(0, x.text.length() - 1)));
              }
              return r;
            }
            default:
          }
        }
        return hole(e);
      }
      default:
        return hole(e);
    }
  }

  private static String rootVariable(ExpressionTree e) {
    while (true) {
      if (e instanceof IdentifierTree) {
        return ((IdentifierTree) e).getName().toString();
      }
      if (e instanceof MethodInvocationTree
          && ((MethodInvocationTree) e).getMethodSelect() instanceof MemberSelectTree) {
        MemberSelectTree ms = (MemberSelectTree) ((MethodInvocationTree) e).getMethodSelect();
        String n = ms.getIdentifier().toString();
        if (!(n.equals("append") || n.equals("insert") || n.equals("deleteCharAt") || n.equals("setLength"))) {
          return null;
        }
        e = ms.getExpression();
      } else {
        return null;
      }
    }
  }

  // ---------------------------------------------------------------- statements

  private void walkClass(ClassTree c, Map<String, List<Alt>> env, Map<String, Boolean> path) {
    String saved = currentClass;
    Map<String, String> savedParameters = currentParameters;
    currentClass = c.getSimpleName().toString().isEmpty() ? saved : c.getSimpleName().toString();
    for (Tree member : c.getMembers()) {
      if (member instanceof MethodTree) {
        MethodTree m = (MethodTree) member;
        if (m.getBody() != null) {
          currentParameters = new HashMap<>(savedParameters);
          Map<String, List<Alt>> e2 = new HashMap<>(env);
          for (int i = 0; i < m.getParameters().size(); i++) {
            String pn = m.getParameters().get(i).getName().toString();
            currentParameters.put(pn, currentClass + "." + m.getName() + "/" + m.getParameters().size() + "#" + i);
            e2.remove(pn);
          }
          walk(m.getBody(), e2, path);
        }
      } else if (member instanceof BlockTree) {
        walk((StatementTree) member, new HashMap<>(env), path);
      } else if (member instanceof VariableTree && ((VariableTree) member).getInitializer() != null) {
        scan(((VariableTree) member).getInitializer(), env, path);
      } else if (member instanceof ClassTree) {
        walkClass((ClassTree) member, env, path);
      }
    }
    currentParameters = savedParameters;
    currentClass = saved;
  }

  private static Map<String, List<Alt>> merge(Map<String, List<Alt>> a, Map<String, List<Alt>> b) {
    Map<String, List<Alt>> r = new HashMap<>(a);
    for (Map.Entry<String, List<Alt>> e : b.entrySet()) {
      r.put(e.getKey(), union(a.get(e.getKey()), e.getValue()));
    }
    return r;
  }

  private static Map<String, List<Alt>> mergeBranches(Map<String, List<Alt>> a, Map<String, List<Alt>> b,
      String key, boolean aValue) {
    Map<String, List<Alt>> r = new HashMap<>();
    Set<String> names = new LinkedHashSet<>(a.keySet());
    names.addAll(b.keySet());
    for (String n : names) {
      List<Alt> x = a.get(n);
      List<Alt> y = b.get(n);
      if (x == y) {
        r.put(n, x);
      } else if (x == null || y == null) {
        r.put(n, union(x, y));
      } else {
        r.put(n, union(assume(x, key, aValue), assume(y, key, !aValue)));
      }
    }
    return r;
  }

  private Map<String, List<Alt>> walk(StatementTree s, Map<String, List<Alt>> env, Map<String, Boolean> path) {
    if (s == null) {
      return env;
    }
    switch (s.getKind()) {
      case BLOCK:
        for (StatementTree t : ((BlockTree) s).getStatements()) {
          env = walk(t, env, path);
        }
        return env;
      case VARIABLE: {
        VariableTree v = (VariableTree) s;
        if (v.getInitializer() != null) {
          scan(v.getInitializer(), env, path);
          env.put(v.getName().toString(), eval(v.getInitializer(), env));
        } else {
          env.put(v.getName().toString(), null);
        }
        return env;
      }
      case EXPRESSION_STATEMENT: {
        ExpressionTree e = ((ExpressionStatementTree) s).getExpression();
        scan(e, env, path);
        if (e instanceof AssignmentTree) {
          AssignmentTree as = (AssignmentTree) e;
          if (as.getVariable() instanceof IdentifierTree) {
            env.put(as.getVariable().toString(), eval(as.getExpression(), env));
          }
        } else if (e instanceof CompoundAssignmentTree && e.getKind() == Tree.Kind.PLUS_ASSIGNMENT) {
          CompoundAssignmentTree as = (CompoundAssignmentTree) e;
          String n = as.getVariable().toString();
          List<Alt> old = lookup(n, env);
          env.put(n, concat(old != null ? old : lit(""), eval(as.getExpression(), env)));
        } else if (e instanceof MethodInvocationTree) {
          MethodInvocationTree mi = (MethodInvocationTree) e;
          String root = rootVariable(e);
          if (root != null && env.containsKey(root) && mi.getMethodSelect() instanceof MemberSelectTree) {
            String n = ((MemberSelectTree) mi.getMethodSelect()).getIdentifier().toString();
            env.put(root, n.equals("setLength") ? lit("") : eval(e, env));
          }
        }
        return env;
      }
      case IF: {
        IfTree t = (IfTree) s;
        scan(t.getCondition(), env, path);
        boolean[] neg = {false};
        String key = condKey(t.getCondition(), neg);
        Map<String, Boolean> pathThen = join(path, Map.of(key, !neg[0]));
        Map<String, Boolean> pathElse = join(path, Map.of(key, neg[0]));
        Map<String, List<Alt>> a = pathThen == null ? env : walk(t.getThenStatement(), new HashMap<>(env), pathThen);
        Map<String, List<Alt>> b = t.getElseStatement() == null || pathElse == null ? env
            : walk(t.getElseStatement(), new HashMap<>(env), pathElse);
        return mergeBranches(a, b, key, !neg[0]);
      }
      case FOR_LOOP: {
        ForLoopTree f = (ForLoopTree) s;
        for (StatementTree i : f.getInitializer()) {
          env = walk(i, env, path);
        }
        return merge(env, walk(f.getStatement(), new HashMap<>(env), path));
      }
      case ENHANCED_FOR_LOOP: {
        EnhancedForLoopTree f = (EnhancedForLoopTree) s;
        Map<String, List<Alt>> e2 = new HashMap<>(env);
        List<Alt> items = eval(f.getExpression(), env);
        e2.put(f.getVariable().getName().toString(), isHole(items) ? hole(f.getVariable()) : items);
        return merge(env, walk(f.getStatement(), e2, path));
      }
      case WHILE_LOOP:
        return merge(env, walk(((WhileLoopTree) s).getStatement(), new HashMap<>(env), path));
      case DO_WHILE_LOOP:
        return walk(((DoWhileLoopTree) s).getStatement(), env, path);
      case TRY: {
        TryTree t = (TryTree) s;
        for (Tree r : t.getResources()) {
          if (r instanceof StatementTree) {
            env = walk((StatementTree) r, env, path);
          }
        }
        env = walk(t.getBlock(), env, path);
        for (CatchTree c : t.getCatches()) {
          walk(c.getBlock(), new HashMap<>(env), path);
        }
        return t.getFinallyBlock() != null ? walk(t.getFinallyBlock(), env, path) : env;
      }
      case SWITCH: {
        Map<String, List<Alt>> r = env;
        for (CaseTree c : ((SwitchTree) s).getCases()) {
          Map<String, List<Alt>> e2 = new HashMap<>(env);
          if (c.getStatements() != null) {
            for (StatementTree t : c.getStatements()) {
              e2 = walk(t, e2, path);
            }
          }
          r = merge(r, e2);
        }
        return r;
      }
      case SYNCHRONIZED:
        return walk(((SynchronizedTree) s).getBlock(), env, path);
      case LABELED_STATEMENT:
        return walk(((LabeledStatementTree) s).getStatement(), env, path);
      case RETURN:
        if (((ReturnTree) s).getExpression() != null) {
          scan(((ReturnTree) s).getExpression(), env, path);
        }
        return env;
      case THROW:
        scan(((ThrowTree) s).getExpression(), env, path);
        return env;
      case CLASS:
        walkClass((ClassTree) s, env, path);
        return env;
      default:
        return env;
    }
  }

  private void scan(ExpressionTree e, Map<String, List<Alt>> env, Map<String, Boolean> path) {
    new TreeScanner<Void, Void>() {
      @Override
      public Void visitMethodInvocation(MethodInvocationTree mi, Void v) {
        ExpressionTree sel = mi.getMethodSelect();
        String name = sel instanceof MemberSelectTree ? ((MemberSelectTree) sel).getIdentifier().toString()
            : sel.toString();
        List<? extends ExpressionTree> args = mi.getArguments();
        if (collecting) {
          // arguments of the class's own (or a named class's static) helper methods
          String owner = sel instanceof MemberSelectTree ? ((MemberSelectTree) sel).getExpression().toString() : currentClass;
          owner = owner.equals("this") ? currentClass : owner.substring(owner.lastIndexOf('.') + 1);
          String method = owner + "." + name + "/" + args.size();
          if (methods.contains(method)) {
            for (int i = 0; i < args.size(); i++) {
              List<Alt> a = eval(args.get(i), env);
              if (!isHole(a)) {
                arguments.merge(method + "#" + i, a, FirstCommitSql::union);
              }
            }
          }
        } else {
          if (SINKS.contains(name) && args.size() >= 1) {
            emit(mi, "sql", eval(args.get(0), env), path);
          }
          if (name.equals("composeSql") && args.size() >= 6) {
            List<Alt> where = eval(args.get(2), env);
            List<Alt> r = new ArrayList<>();
            for (Alt w : where) {
              r.add(new Alt(w.asm, w.text.isEmpty() ? "" : " WHERE " + w.text));
            }
            emit(mi, "compose", concat(eval(args.get(1), env), r), path);
          }
        }
        return super.visitMethodInvocation(mi, v);
      }

      @Override
      public Void visitAssignment(AssignmentTree as, Void v) {
        if (!collecting && as.getVariable() instanceof MemberSelectTree) {
          String field = ((MemberSelectTree) as.getVariable()).getIdentifier().toString();
          if (field.equals("table")) {
            emit(as, "table", eval(as.getExpression(), env), path);
          } else if (field.equals("childTables") && as.getExpression() instanceof NewArrayTree) {
            emit(as, "table", eval(as.getExpression(), env), path);
          }
        }
        return super.visitAssignment(as, v);
      }

      @Override
      public Void visitClass(ClassTree c, Void v) {
        walkClass(c, env, path);
        return null;
      }

      @Override
      public Void visitLambdaExpression(LambdaExpressionTree l, Void v) {
        if (l.getBody() instanceof StatementTree) {
          walk((StatementTree) l.getBody(), new HashMap<>(env), path);
        }
        return null;
      }
    }.scan(e, null);
  }

  private void emit(Tree t, String kind, List<Alt> values, Map<String, Boolean> path) {
    long line = currentUnit.getLineMap().getLineNumber(positions.getStartPosition(currentUnit, t));
    String site = currentFile + ":" + line;
    for (Alt a : values) {
      if (join(a.asm, path) == null) {
        continue;
      }
      String text = a.text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
      found.putIfAbsent(site + "\t" + kind + "\t" + text,
          new Statement(site, kind, text, a.asm.containsKey(ARGUMENT)));
    }
  }

  /** Writes site, kind and text, tab separated, one statement a line (for looking at them). */
  public static void main(String[] args) throws IOException {
    try (java.io.PrintWriter w = new java.io.PrintWriter(Files.newBufferedWriter(Path.of(args[1])))) {
      for (Statement s : scan(Path.of(args[0]))) {
        w.println(s.site + "\t" + s.kind + (s.fromArguments ? "*" : "") + "\t" + s.text);
      }
    }
  }
}
